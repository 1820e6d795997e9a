/*
 * Puts the given video into shared state so the action sheet can show it.
 */
package com.garvivo.app

import androidx.compose.runtime.MutableState

import com.garvivo.app.data.model.VideoItem

private class SetActionSheetVideoEntry(
    private val actionSheetVideo: MutableState<VideoItem?>,
) : (VideoItem) -> Unit {
    /**
     * Always assigns a non-null video, replacing whatever was there before.
     */
    override fun invoke(video: VideoItem) {
        actionSheetVideo.value = video
    }
}
