/*
 * The player's published state: what VideoPlayerManager plays and how. Every field has a default,
 * so VideoPlayerState() is the idle player with nothing loaded.
 */
package com.garvivo.app.playback

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.data.model.VideoQuality

data class VideoPlayerState(
    val currentVideo: VideoItem? = null,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val currentPositionMs: Long = 0L,
    val durationMs: Long = 0L,
    val errorMessage: String? = null,
    val isMinimized: Boolean = false,
    val isFullscreen: Boolean = false,
    val selectedQuality: VideoQuality = VideoQuality.MEDIUM_360P,
    val playbackSpeed: Float = 1f,
    val autoPlayEnabled: Boolean = true,
) {
    /** Position as a fraction of the duration in 0..1; 0 while the duration is unknown. */
    val progress: Float
        get() = if (durationMs > 0L) (currentPositionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
}
