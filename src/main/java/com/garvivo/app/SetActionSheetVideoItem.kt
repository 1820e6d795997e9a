/*
 * Records the chosen video in shared nullable state for the action sheet to read.
 */
package com.garvivo.app

import androidx.compose.runtime.MutableState

import com.garvivo.app.data.model.VideoItem

private class SetActionSheetVideoItem(
    private val actionSheetVideo: MutableState<VideoItem?>,
) : (VideoItem) -> Unit {
    /**
     * Replaces any earlier value and never clears it.
     */
    override fun invoke(video: VideoItem) {
        actionSheetVideo.value = video
    }
}
