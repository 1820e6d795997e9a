/*
 * Downloads a video's picture track and sound track as two separate files into app-private storage
 * and keeps a persisted list of finished downloads. downloadVideo runs on an IO coroutine and
 * fetches the video track, then the audio track, through downloadFirstAvailable. Each track is
 * written to a temp file and renamed to its final name only after both succeed. Per-id progress
 * lives in downloadProgress while a job runs, and finished items live in downloadedVideos,
 * mirrored to SharedPreferences as JSON. On construction, entries whose files are missing or too
 * small are dropped.
 */
package com.garvivo.app.data.download

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvivo.app.data.api.RetrofitClient
import com.garvivo.app.data.model.VideoItem
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Sistema de descargas: descarga el video y el audio directamente a los datos
 * internos de la app para que se reproduzcan sin internet.
 */
class VideoDownloadManager(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("garvivo_downloads_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val keyDownloads = "saved_video_downloads_json"
    /**
     * SupervisorJob keeps one failed download from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * The directory is created when the manager is built, so later file writes can assume it
     * exists.
     */
    private val downloadDir = File(context.filesDir, "video_downloads").also { if (!it.exists()) it.mkdirs() }

    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * Newest downloads come first, because downloadVideo inserts at index 0.
     */
    private val _downloadedVideos = MutableStateFlow<List<VideoItem>>(emptyList())
    val downloadedVideos: StateFlow<List<VideoItem>> = _downloadedVideos.asStateFlow()

    /**
     * Keys are video ids and values are fractions between 0.03 and 0.98; an id is present only
     * while its job is running.
     */
    private val _downloadProgress = MutableStateFlow<Map<String, Float>>(emptyMap())
    val downloadProgress: StateFlow<Map<String, Float>> = _downloadProgress.asStateFlow()

    /**
     * Runs at construction so downloadedVideos already holds the pruned saved list before any
     * caller reads it.
     */
    init {
        loadDownloads()
    }

    /**
     * A missing or blank value leaves the list empty. A parse failure empties the list but leaves
     * the stored JSON untouched. Storage is rewritten only when pruning removed at least one
     * entry.
     */
    private fun loadDownloads() {
        val jsonStr = prefs.getString(keyDownloads, null)
        if (!jsonStr.isNullOrBlank()) {
            try {
                val type = object : TypeToken<List<VideoItem>>() {}.type
                val list = gson.fromJson<List<VideoItem>>(jsonStr, type) ?: emptyList()
                val valid = list.filter { hasValidLocalFiles(it) }
                _downloadedVideos.value = valid
                if (valid.size != list.size) saveDownloads(valid)
            } catch (e: Exception) {
                _downloadedVideos.value = emptyList()
            }
        }
    }

    /**
     * Both URIs must be present and parse to paths. The video file must exceed 30,000 bytes and
     * the audio file 15,000 bytes. Any exception counts as invalid.
     */
    private fun hasValidLocalFiles(item: VideoItem): Boolean {
        return try {
            val vPath = item.localVideoUri?.let { Uri.parse(it).path } ?: return false
            val aPath = item.localAudioUri?.let { Uri.parse(it).path } ?: return false
            val vf = File(vPath)
            val af = File(aPath)
            vf.exists() && vf.length() > 30_000 && af.exists() && af.length() > 15_000
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Checks only the in-memory list, not the files on disk.
     */
    fun isDownloaded(videoId: String): Boolean =
        _downloadedVideos.value.any { it.id == videoId }

    fun isDownloading(videoId: String): Boolean =
        _downloadProgress.value.containsKey(videoId)

    /**
     * Unlike isDownloaded, this re-checks the files, so it returns null if they vanished after
     * loading.
     */
    fun getDownloadedVideo(videoId: String): VideoItem? =
        _downloadedVideos.value.find { it.id == videoId }?.takeIf { hasValidLocalFiles(it) }

    /**
     * The progress entry that isDownloading looks for is added before the coroutine starts, so a
     * second call for the same id returns at once.
     */
    fun downloadVideo(video: VideoItem) {
        if (isDownloaded(video.id) || isDownloading(video.id)) return
        // 0.03 matches the video stage's progressStart, so the bar does not jump back when bytes
        // begin arriving.
        _downloadProgress.update { it + (video.id to 0.03f) }

        scope.launch {
            // Every character outside letters, digits, underscore and hyphen becomes an
            // underscore, e.g. "a.b/c" gives "a_b_c"; deleteDownload builds the same names.
            val safeId = video.id.replace(Regex("[^a-zA-Z0-9_-]"), "_")
            val tmpVideoFile = File(downloadDir, "tmp_vid_$safeId.mp4")
            val tmpAudioFile = File(downloadDir, "tmp_aud_$safeId.m4a")
            val videoOutputFile = File(downloadDir, "vid_$safeId.mp4")
            val audioOutputFile = File(downloadDir, "aud_$safeId.m4a")

            try {
                try {
                    // cadena de calidades para el video (itag 134 es el preferido, fallback a 133)
                    val videoUrls = listOf(
                        "${RetrofitClient.invidiousOrigin}/latest_version?id=${video.id}&itag=134&local=true",
                        "${RetrofitClient.invidiousOrigin}/latest_version?id=${video.id}&itag=133&local=true"
                    )
                    // Duration is raised to at least 30 seconds at 28,000 bytes each. For example,
                    // 10 s gives 840,000 and 200 s gives 5,600,000. This is used only when the
                    // server reports no length.
                    val estimatedVideoBytes = (video.durationSeconds.coerceAtLeast(30) * 28_000L)
                    // The video stage maps onto progress 0.03 to 0.68.
                    val videoOk = downloadFirstAvailable(
                        urls = videoUrls,
                        destFile = tmpVideoFile,
                        expectedMinBytes = estimatedVideoBytes,
                        progressStart = 0.03f,
                        progressSpan = 0.65f,
                        videoId = video.id
                    )
                    // Both temp files are removed, and the return still passes through the finally
                    // block that clears progress. A video track of 30,000 bytes or less would not
                    // count as a valid download later, so it fails here too.
                    if (!videoOk || tmpVideoFile.length() <= 30_000L) {
                        cleanupTemp(tmpVideoFile, tmpAudioFile)
                        withContext(Dispatchers.Main) {
                            Toast.makeText(context, "No se pudo descargar el video, intenta nuevamente", Toast.LENGTH_SHORT).show()
                        }
                        return@launch
                    }

                    // audio: primero intenta la pista de audio español si existe
                    val audioCandidates = listOfNotNull(
                        video.spanishAudioUrl?.takeIf { it.isNotBlank() },
                        "${RetrofitClient.invidiousOrigin}/latest_version?id=${video.id}&itag=140&local=true",
                        "${RetrofitClient.invidiousOrigin}/latest_version?id=${video.id}&itag=251&local=true"
                    )

                    // 14,000 bytes per second, e.g. 60 s gives 840,000.
                    val estimatedAudioBytes = (video.durationSeconds.coerceAtLeast(30) * 14_000L)
                    // The audio stage continues from 0.68 to 0.98.
                    val audioOk = downloadFirstAvailable(
                        urls = audioCandidates,
                        destFile = tmpAudioFile,
                        expectedMinBytes = estimatedAudioBytes,
                        progressStart = 0.68f,
                        progressSpan = 0.30f,
                        videoId = video.id
                    )
                    if (!audioOk) {
                        cleanupTemp(tmpVideoFile, tmpAudioFile)
                        withContext(Dispatchers.Main) {
                            Toast.makeText(context, "Error descargando el audio del video", Toast.LENGTH_SHORT).show()
                        }
                        return@launch
                    }

                    // Old final files are removed first, so the renames below have free targets.
                    if (videoOutputFile.exists()) videoOutputFile.delete()
                    if (audioOutputFile.exists()) audioOutputFile.delete()
                    tmpVideoFile.renameTo(videoOutputFile)
                    tmpAudioFile.renameTo(audioOutputFile)

                    // The file URIs stored here are what hasValidLocalFiles later turns back into
                    // paths.
                    val updatedVideo = video.copy(
                        isDownloaded = true,
                        localVideoUri = Uri.fromFile(videoOutputFile).toString(),
                        localAudioUri = Uri.fromFile(audioOutputFile).toString()
                    )

                    // Any earlier entry with the same id is replaced, so the list holds at most
                    // one item per id.
                    withContext(Dispatchers.Main) {
                        val currentList = _downloadedVideos.value.toMutableList()
                        currentList.removeAll { it.id == video.id }
                        currentList.add(0, updatedVideo)
                        _downloadedVideos.value = currentList
                        saveDownloads(currentList)

                        Toast.makeText(
                            context,
                            "¡Descargado! Ya puedes ver \"${video.title}\" sin internet",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } catch (e: Exception) {
                    // Reached only by exceptions escaping the download stages, since
                    // downloadFirstAvailable catches its own.
                    e.printStackTrace()
                    cleanupTemp(tmpVideoFile, tmpAudioFile)
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "Error al descargar el video", Toast.LENGTH_SHORT).show()
                    }
                }
            } finally {
                // Runs on every path, including the early returns, so isDownloading turns false
                // once the job ends.
                _downloadProgress.update { it - video.id }
            }
        }
    }

    /**
     * Tries each URL in order on the calling thread and returns true at the first one that leaves
     * destFile over 15,000 bytes. Every URL writes to the same destFile, so a later attempt
     * overwrites an earlier short one. It returns false when all URLs fail.
     */
    private fun downloadFirstAvailable(
        urls: List<String>,
        destFile: File,
        expectedMinBytes: Long,
        progressStart: Float,
        progressSpan: Float,
        videoId: String
    ): Boolean {
        for (url in urls) {
            var response: Response? = null
            try {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36")
                    .build()
                response = okHttpClient.newCall(request).execute()
                // An unsuccessful status, an HTML or JSON content type, or a missing body all skip
                // to the next URL.
                if (!response.isSuccessful) {
                    response.close()
                    continue
                }
                // A missing Content-Type header becomes an empty string, which passes the check
                // below.
                val contentType = response.header("Content-Type")?.lowercase() ?: ""
                if (contentType.contains("text/html") || contentType.contains("application/json")) {
                    response.close()
                    continue
                }
                val body = response.body ?: run {
                    response.close()
                    continue
                }
                // An unknown (-1) or zero length falls back to the estimate, with a floor of
                // 500,000. For example, an estimate of 840,000 stays 840,000 and one of 300,000
                // becomes 500,000.
                val totalLength = body.contentLength().let { if (it <= 0L) expectedMinBytes.coerceAtLeast(500_000L) else it }
                var downloaded = 0L
                body.byteStream().use { input ->
                    FileOutputStream(destFile).use { output ->
                        val buffer = ByteArray(16_384)
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            // Worked example for video with totalLength 840,000: after 420,000
                            // bytes the raw fraction is 0.5, giving 0.03 + 0.65 × 0.5 = 0.355.
                            val rawFraction = downloaded.toFloat() / totalLength.toFloat()
                            val progressFraction = rawFraction.coerceIn(0f, 1f)
                            val p = progressStart + progressSpan * progressFraction
                            // The clamp keeps the value inside 0.03 to 0.98, so observers never
                            // see 1.0 from this loop.
                            _downloadProgress.update { it + (videoId to p.coerceIn(0.03f, 0.98f)) }
                        }
                        output.flush()
                    }
                }
                response.close()
                // The size check uses a fixed 15,000 bytes for both tracks, not expectedMinBytes;
                // a smaller file sends the loop to the next URL.
                if (destFile.exists() && destFile.length() > 15_000L) {
                    return true
                }
            } catch (e: Exception) {
                // intenta la siguiente URL
                response?.close()
            }
        }
        return false
    }

    /**
     * Missing files are skipped, so the same pair can be passed after either stage fails.
     */
    private fun cleanupTemp(vararg files: File) {
        for (f in files) if (f.exists()) f.delete()
    }

    /**
     * Removes final and temp files for the id, then drops any list entry and persists the list. It
     * also works for ids that are not in the list.
     */
    fun deleteDownload(videoId: String) {
        val safeId = videoId.replace(Regex("[^a-zA-Z0-9_-]"), "_")
        File(downloadDir, "vid_$safeId.mp4").takeIf { it.exists() }?.delete()
        File(downloadDir, "aud_$safeId.m4a").takeIf { it.exists() }?.delete()
        File(downloadDir, "tmp_vid_$safeId.mp4").takeIf { it.exists() }?.delete()
        File(downloadDir, "tmp_aud_$safeId.m4a").takeIf { it.exists() }?.delete()

        val currentList = _downloadedVideos.value.toMutableList()
        currentList.removeAll { it.id == videoId }
        _downloadedVideos.value = currentList
        saveDownloads(currentList)
    }

    /**
     * SharedPreferences.apply commits to memory at once and writes to disk asynchronously.
     */
    private fun saveDownloads(list: List<VideoItem>) {
        val jsonStr = gson.toJson(list)
        prefs.edit().putString(keyDownloads, jsonStr).apply()
    }
}
