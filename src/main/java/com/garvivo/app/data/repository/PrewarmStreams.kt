/*
 * Fills streamCache with stream URLs for the given videos, one resolve call at a time, skipping
 * ids already cached and ignoring resolve failures.
 */
package com.garvivo.app.data.repository

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.playback.YouTubeStreamResolver
import kotlinx.coroutines.delay

internal suspend fun VideoRepository.prewarmStreams(
    targets: List<VideoItem>,
) {
    targets.forEach { item ->
        if (streamCache[item.id] != null) return@forEach
        runCatching {
            val streams = YouTubeStreamResolver.resolve(item.id, false)
            // A progressive MP4 is stored with an empty audio part; otherwise a video and audio
            // pair is stored, only when both exist.
            streams.progressiveMp4Url?.takeIf { it.isNotBlank() }?.let { url ->
                streamCache[item.id] = url to ""
            } ?: run {
                if (streams.adaptiveVideoUrls.isNotEmpty() && !streams.adaptiveAudioUrl.isNullOrBlank()) {
                    // Format 134 is preferred, else the first video entry.
                    val videoUrl = streams.adaptiveVideoUrls["134"]
                        ?: streams.adaptiveVideoUrls.values.first()
                    streamCache[item.id] = videoUrl to streams.adaptiveAudioUrl.orEmpty()
                }
            }
        }
        // Cached ids return before this pause, so only resolved items wait.
        delay(80)
    }
}
