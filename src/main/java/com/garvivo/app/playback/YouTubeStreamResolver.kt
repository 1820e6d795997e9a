/*
 * Resolves a video id into playable stream URLs from the Invidious instance's api/v1/videos/{id}:
 * adaptive video formats by itag, the best audio (Spanish first, through the selectors of
 * InvidiousDtos), a muxed progressive MP4, the HLS URL of a live stream, and, for a video whose
 * original audio is another language but that carries a Spanish dub, a DASH manifest assembled
 * with the Spanish track as the main audio. Any failure gives an empty result, never an exception.
 */
package com.garvivo.app.playback

import com.garvivo.app.data.api.InvidiousAdaptiveFormatDto
import com.garvivo.app.data.api.RetrofitClient
import com.garvivo.app.data.api.findBestAudioUrl
import com.garvivo.app.data.api.findBestSpanishAudioUrl
import com.garvivo.app.data.model.VideoQuality
import kotlinx.coroutines.CancellationException

object YouTubeStreamResolver {

    data class ResolvedStreams(
        val progressiveMp4Url: String? = null,
        val liveHlsUrl: String? = null,
        val dashMpdContent: String? = null,
        val adaptiveAudioUrl: String? = null,
        val isLive: Boolean = false,
        val isForeignWithSpanishDub: Boolean = false,
        /** Adaptive (video-only) URLs by itag, in the instance's order. */
        val adaptiveVideoUrls: Map<String, String> = emptyMap(),
    ) {
        /** The video URL of exactly this itag (null when absent) and the adaptive audio URL. */
        fun pickForQuality(itag: String): Pair<String?, String?> =
            adaptiveVideoUrls[itag] to adaptiveAudioUrl
    }

    /**
     * hd720 keeps 720p and higher formats (they are left out otherwise) and prefers the 720p muxed
     * stream unless preferMuxed360. allowDash assembles the manifest for every video, not only for
     * a Spanish dub.
     */
    suspend fun resolve(
        videoId: String,
        hd720: Boolean = false,
        allowDash: Boolean = false,
        preferMuxed360: Boolean = false,
    ): ResolvedStreams {
        val detail = try {
            RetrofitClient.videoApi.getVideoDetails(videoId).body()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } ?: return ResolvedStreams()

        val adaptive = detail.adaptiveFormats.orEmpty().filter { !it.url.isNullOrBlank() }
        val videoFormats = adaptive.filter { it.baseMime().startsWith("video/") && (hd720 || (it.height() ?: 0) < 720) }
        val audioFormats = adaptive.filter { it.baseMime().startsWith("audio/") }

        val muxed = detail.formatStreams.orEmpty().filter { !it.url.isNullOrBlank() }
        val muxedOrder = if (hd720 && !preferMuxed360) listOf("22", "18") else listOf("18", "22")
        val progressive = muxedOrder.firstNotNullOfOrNull { tag -> muxed.firstOrNull { it.itag == tag } }
            ?: muxed.firstOrNull { it.baseMime() == "video/mp4" && (hd720 || (it.height() ?: 0) < 720) }

        // The original track is the one tagged as such; untagged non-Spanish audio counts as original.
        val spanishAudio = audioFormats.filter { findBestSpanishAudioUrl(listOf(it)) != null }
        val otherAudio = audioFormats - spanishAudio.toSet()
        val originalAudio = otherAudio.filter { it.tags().contains("acont=original") }.ifEmpty { otherAudio }
        val isForeignDub = spanishAudio.isNotEmpty() && originalAudio.isNotEmpty() &&
            originalAudio.none { it.language()?.startsWith("es") == true }

        val mpd = if ((isForeignDub || allowDash) && videoFormats.isNotEmpty() && audioFormats.isNotEmpty()) {
            buildMpd(videoFormats, spanishAudio, otherAudio, lengthSeconds = detail.lengthSeconds ?: 0)
        } else {
            null
        }

        return ResolvedStreams(
            progressiveMp4Url = progressive?.url?.let(::absolute),
            liveHlsUrl = detail.hlsUrl?.takeIf { it.isNotBlank() }?.let(::absolute),
            dashMpdContent = mpd,
            adaptiveAudioUrl = findBestAudioUrl(audioFormats)?.let(::absolute),
            isLive = detail.liveNow == true,
            isForeignWithSpanishDub = isForeignDub,
            adaptiveVideoUrls = videoFormats.filter { it.itag != null }
                .associate { it.itag!! to absolute(it.url!!) },
        )
    }

    /**
     * One adaptation set per video MIME type, then one per audio language and MIME type. Spanish
     * sets come first with the main role and the other languages are alternates, so the player
     * starts on the dub; without Spanish audio the other sets are main.
     */
    private fun buildMpd(
        video: List<InvidiousAdaptiveFormatDto>,
        spanish: List<InvidiousAdaptiveFormatDto>,
        other: List<InvidiousAdaptiveFormatDto>,
        lengthSeconds: Int,
    ): String {
        val sets = StringBuilder()
        var setId = 0
        video.groupBy { it.baseMime() }.forEach { (mime, formats) ->
            sets.append("""  <AdaptationSet id="${setId++}" contentType="video" mimeType="$mime" subsegmentAlignment="true">""").append('\n')
            formats.forEach { sets.append(representation(it)) }
            sets.append("  </AdaptationSet>\n")
        }
        listOf(spanish to true, other to spanish.isEmpty()).forEach { (formats, main) ->
            formats.groupBy { (it.language() ?: if (it in spanish) "es" else "und") to it.baseMime() }
                .forEach { (key, group) ->
                    sets.append("""  <AdaptationSet id="${setId++}" contentType="audio" mimeType="${key.second}" lang="${key.first}">""").append('\n')
                    sets.append("""   <Role schemeIdUri="urn:mpeg:dash:role:2011" value="${if (main) "main" else "alternate"}"/>""").append('\n')
                    group.forEach { sets.append(representation(it)) }
                    sets.append("  </AdaptationSet>\n")
                }
        }
        val duration = if (lengthSeconds > 0) """ mediaPresentationDuration="PT${lengthSeconds}S"""" else ""
        return """<?xml version="1.0" encoding="UTF-8"?>
<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" profiles="urn:mpeg:dash:profile:isoff-on-demand:2011" type="static" minBufferTime="PT1.5S"$duration>
 <Period>
$sets </Period>
</MPD>
"""
    }

    /** Byte ranges go into SegmentBase when the instance gives them; else the file is one segment. */
    private fun representation(fmt: InvidiousAdaptiveFormatDto): String {
        val codecs = Regex("codecs=\"([^\"]+)\"").find(fmt.type.orEmpty())?.groupValues?.get(1)
        val attrs = buildString {
            append(""" id="${fmt.itag}"""")
            codecs?.let { append(""" codecs="$it"""") }
            fmt.bitrate?.toLongOrNull()?.let { append(""" bandwidth="$it"""") }
            fmt.height()?.takeIf { fmt.baseMime().startsWith("video/") }?.let { append(""" height="$it"""") }
        }
        val segmentBase = if (!fmt.init.isNullOrBlank() && !fmt.index.isNullOrBlank()) {
            """    <SegmentBase indexRange="${fmt.index}"><Initialization range="${fmt.init}"/></SegmentBase>""" + "\n"
        } else {
            ""
        }
        return "   <Representation$attrs>\n    <BaseURL>${xmlEscape(absolute(fmt.url!!))}</BaseURL>\n$segmentBase   </Representation>\n"
    }

    private fun InvidiousAdaptiveFormatDto.baseMime(): String =
        (type ?: mimeType)?.substringBefore(';')?.trim()?.lowercase()
            ?: when (container) {
                "m4a" -> "audio/mp4"
                "webm" -> "video/webm"
                "mp4" -> "video/mp4"
                else -> ""
            }

    /** From the quality label ("720p60" gives 720), else from the app's itag ladder. */
    private fun InvidiousAdaptiveFormatDto.height(): Int? =
        (qualityLabel ?: VideoQuality.entries.firstOrNull { it.itag == itag }?.label)
            ?.takeWhile { it.isDigit() }?.toIntOrNull()

    private fun InvidiousAdaptiveFormatDto.tags(): String =
        "${url.orEmpty()} ${xtags.orEmpty()} ${audioTrack.orEmpty()}".lowercase()
            .replace("%3d", "=").replace("%3a", ":")

    private fun InvidiousAdaptiveFormatDto.language(): String? =
        Regex("lang=([a-z]{2,3}(?:-[a-z0-9]+)?)").find(tags())?.groupValues?.get(1)

    private fun absolute(url: String): String = when {
        url.startsWith("//") -> "https:$url"
        url.startsWith("/") -> "${RetrofitClient.invidiousOrigin}$url"
        else -> url
    }

    private fun xmlEscape(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
