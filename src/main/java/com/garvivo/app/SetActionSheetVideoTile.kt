/*
 * Saves the tapped tile's video in shared state, so readers of that state recompose.
 */
package com.garvivo.app

import androidx.compose.runtime.MutableState

import com.garvivo.app.data.model.VideoItem

private class SetActionSheetVideoTile(
    private val actionSheetVideo: MutableState<VideoItem?>,
) : (VideoItem) -> Unit {
    /**
     * Each call replaces the stored video and never sets null.
     */
    override fun invoke(video: VideoItem) {
        actionSheetVideo.value = video
    }
}
