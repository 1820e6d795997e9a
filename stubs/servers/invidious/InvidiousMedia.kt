/*
 * Stands in for the media side of an Invidious instance, added to InvidiousServer: the streams
 * behind `latest_version?id=&itag=`, the DASH manifest `api/manifest/dash/id/{id}` and the live
 * HLS playlist `api/manifest/hls/{id}.m3u8`, for the videos of its catalogue. Every video plays the
 * same few seconds of tiny media from media/ beside this file (made with ffmpeg): video-only
 * fragmented MP4 for 133-136, muxed MP4 for 18, AAC (140) or Opus (251) audio in the original
 * language or, for a dubbed track (xtags lang=es), a Spanish one of another pitch. Byte ranges are
 * honoured. Unknown ids, itags and languages answer 404.
 */
package stubs.invidious

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder

/** Seconds of media in every file of [MEDIA_DIR]; the live playlist cycles [LIVE_SEGMENT]. */
private const val MEDIA_SECONDS = 4
private const val LIVE_SEGMENT_SECONDS = 2
private val MEDIA_DIR = File(System.getProperty("garvivo.stubMedia") ?: "stubs/servers/invidious/media")
private val VIDEO_ITAGS = setOf("133", "134", "135", "136")

/** Registers the media handlers on this server; call before or after start(). */
fun InvidiousServer.serveMedia(): InvidiousServer = apply {
    handle("/latest_version") { ex -> ex.use { stream(it, catalogue) } }
    handle("/api/manifest/dash/id/") { ex -> ex.use { dash(it, catalogue, url) } }
    handle("/api/manifest/hls/") { ex -> ex.use { hls(it, catalogue) } }
}

private fun params(ex: HttpExchange): Map<String, String> =
    ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

private fun stream(ex: HttpExchange, catalogue: InvidiousCatalogue) {
    val q = params(ex)
    val video = catalogue.video(q["id"].orEmpty())?.takeIf { !it.liveNow } ?: return notFound(ex)
    val lang = Regex("lang=([a-z]+)").find(q["xtags"].orEmpty())?.groupValues?.get(1) ?: video.audioLanguages.first()
    if (lang !in video.audioLanguages) return notFound(ex)
    val audio = if (lang == "es" && video.audioLanguages.first() != "es") "audio_es" else "audio_original"
    val file = when (q["itag"]) {
        in VIDEO_ITAGS -> "video.mp4"
        "18" -> "muxed.mp4"
        "140" -> "$audio.m4a"
        "251" -> "$audio.webm"
        else -> return notFound(ex)
    }
    val type = when {
        file.endsWith(".webm") -> "audio/webm"
        file.endsWith(".m4a") -> "audio/mp4"
        else -> "video/mp4"
    }
    sendFile(ex, File(MEDIA_DIR, file).readBytes(), type)
}

/** A static MPD of the video's formats, each one a whole-file segment at latest_version. */
private fun dash(ex: HttpExchange, catalogue: InvidiousCatalogue, origin: String) {
    val id = ex.requestURI.path.removePrefix("/api/manifest/dash/id/").substringBefore('/')
    val video = catalogue.video(id)?.takeIf { !it.liveNow } ?: return notFound(ex)
    fun rep(itag: String, codecs: String, bandwidth: Int, extra: String = "", xtags: String = "") =
        "   <Representation id=\"$itag\" codecs=\"$codecs\" bandwidth=\"$bandwidth\"$extra>" +
            "<BaseURL>$origin/latest_version?id=${video.id}&amp;itag=$itag$xtags</BaseURL></Representation>\n"
    val sets = StringBuilder()
    sets.append("  <AdaptationSet id=\"0\" contentType=\"video\" mimeType=\"video/mp4\">\n")
    listOf("133" to 240, "134" to 360, "135" to 480, "136" to 720).forEach { (itag, h) ->
        sets.append(rep(itag, "avc1.42c00a", h * 2_000, " width=\"${h * 16 / 9}\" height=\"$h\""))
    }
    sets.append("  </AdaptationSet>\n")
    video.audioLanguages.forEachIndexed { i, lang ->
        val original = i == 0
        val xtags = if (video.audioLanguages.size > 1) "&amp;xtags=acont%3D${if (original) "original" else "dubbed"}%3Alang%3D$lang" else ""
        sets.append("  <AdaptationSet id=\"${i + 1}\" contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"$lang\">\n")
        sets.append("   <Role schemeIdUri=\"urn:mpeg:dash:role:2011\" value=\"${if (original) "main" else "dub"}\"/>\n")
        sets.append(rep("140", "mp4a.40.2", 8_000, xtags = xtags))
        sets.append("  </AdaptationSet>\n")
    }
    val mpd = """<?xml version="1.0" encoding="UTF-8"?>
<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" profiles="urn:mpeg:dash:profile:isoff-on-demand:2011" type="static" minBufferTime="PT1.5S" mediaPresentationDuration="PT${MEDIA_SECONDS}S">
 <Period>
$sets </Period>
</MPD>
"""
    sendFile(ex, mpd.toByteArray(), "application/dash+xml")
}

/**
 * A live sliding window of three segments numbered by the seconds since the epoch. Each segment is
 * the same file, so each starts a discontinuity.
 */
private fun hls(ex: HttpExchange, catalogue: InvidiousCatalogue) {
    val rest = ex.requestURI.path.removePrefix("/api/manifest/hls/")
    val video = catalogue.video(rest.substringBefore('.').substringBefore('/'))?.takeIf { it.liveNow } ?: return notFound(ex)
    if (rest.endsWith(".ts")) return sendFile(ex, File(MEDIA_DIR, "live.ts").readBytes(), "video/mp2t")
    if (rest != "${video.id}.m3u8") return notFound(ex)
    val first = System.currentTimeMillis() / 1000 / LIVE_SEGMENT_SECONDS
    val playlist = buildString {
        append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$LIVE_SEGMENT_SECONDS\n")
        append("#EXT-X-MEDIA-SEQUENCE:$first\n#EXT-X-DISCONTINUITY-SEQUENCE:$first\n")
        for (seq in first until first + 3) {
            if (seq != first) append("#EXT-X-DISCONTINUITY\n")
            append("#EXTINF:$LIVE_SEGMENT_SECONDS.0,\n${video.id}/$seq.ts\n")
        }
    }
    sendFile(ex, playlist.toByteArray(), "application/vnd.apple.mpegurl")
}

/** Whole body, or the single byte range asked for with 206. */
private fun sendFile(ex: HttpExchange, bytes: ByteArray, type: String) {
    ex.requestBody.readBytes()
    ex.responseHeaders.add("Content-Type", type)
    ex.responseHeaders.add("Accept-Ranges", "bytes")
    val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(ex.requestHeaders.getFirst("Range").orEmpty())
    if (range == null) {
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
        return
    }
    val start = range.groupValues[1].toInt()
    val end = (range.groupValues[2].toIntOrNull() ?: (bytes.size - 1)).coerceAtMost(bytes.size - 1)
    if (start >= bytes.size || start > end) {
        ex.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
        ex.sendResponseHeaders(416, -1)
        return
    }
    ex.responseHeaders.add("Content-Range", "bytes $start-$end/${bytes.size}")
    ex.sendResponseHeaders(206, (end - start + 1).toLong())
    ex.responseBody.write(bytes, start, end - start + 1)
}

private fun notFound(ex: HttpExchange) {
    ex.sendResponseHeaders(404, -1)
}
