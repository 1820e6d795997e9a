/*
 * Pairs one video with the list of videos recommended alongside it.
 */
package com.garvivo.app.data.model

data class VideoDetailsResult(
    val video: VideoItem,
    val recommendedVideos: List<VideoItem>
)
