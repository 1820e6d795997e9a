/*
 * Tests the application's downloadManager against StandIns. A download reports progress, writes a
 * video file and an audio file directly under filesDir/video_downloads, and lists one entry.
 * Deleting removes both the entry and the files. A failed download shows a toast and leaves no
 * entry and no files.
 */
package com.garvivo.app.data.download

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.garvivo.app.GarviVoApplication
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.testing.StandIns
import com.garvivo.app.testing.waitFor
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoDownloadManagerTest {
    private val app = ApplicationProvider.getApplicationContext<GarviVoApplication>()
    /**
     * Getters read from the application on each access rather than holding a copy.
     */
    private val downloads get() = app.downloadManager
    private val storage get() = File(app.filesDir, "video_downloads")

    @Before fun standIns() = StandIns.start()

    @Test
    fun downloadShowsProgressListsTheFilesAndDeleteRemovesThem() {
        val video = VideoItem(id = "arepaQueso1", title = "Arepas de queso", author = "Cocina Fácil Andina", durationSeconds = 612)
        val progress = CopyOnWriteArrayList<Float>()
        // Collects on the IO dispatcher, away from the test thread. The list is safe to add to
        // there while the test reads it.
        val watcher = CoroutineScope(Dispatchers.IO).launch {
            downloads.downloadProgress.collect { map -> map[video.id]?.let(progress::add) }
        }
        downloads.downloadVideo(video)
        // A second tap before the first job has started downloads nothing more.
        assertTrue(downloads.isDownloading(video.id))
        // This second call comes while the first is still marked as downloading.
        downloads.downloadVideo(video)
        waitFor { downloads.downloadedVideos.value.isNotEmpty() && !downloads.isDownloading(video.id) }
        watcher.cancel()
        assertTrue(progress.isNotEmpty())
        // Only one toast appears for the two taps, since the second started nothing.
        assertEquals(1, ShadowToast.shownToastCount())

        val item = downloads.downloadedVideos.value.single()
        assertEquals(item, downloads.getDownloadedVideo(video.id))
        // The entry holds file URIs; their paths must be regular files sitting directly in
        // storage.
        val files = listOf(item.localVideoUri, item.localAudioUri).map { File(Uri.parse(it).path!!) }
        assertTrue(files.all { it.isFile && it.parentFile == storage })

        downloads.deleteDownload(video.id)
        assertTrue(downloads.downloadedVideos.value.isEmpty())
        assertTrue(files.none { it.exists() })
    }

    @Test
    fun aFailedDownloadEndsWithoutAnEntry() {
        downloads.downloadVideo(VideoItem(id = "noSuchVideo", title = "Nada", author = "Nadie"))
        // The toast can appear before the downloading flag clears, so the flag gets its own wait
        // below.
        waitFor { ShadowToast.getTextOfLatestToast() == "No se pudo descargar el video, intenta nuevamente" }
        assertTrue(downloads.downloadedVideos.value.isEmpty())
        waitFor { !downloads.isDownloading("noSuchVideo") }
        // list()!! requires the directory to exist, and an empty list shows no partial file was
        // left behind.
        assertEquals(emptyList<String>(), storage.list()!!.toList())
    }
}
