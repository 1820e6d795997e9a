/*
 * Writes the selected clip's video into shared state used by the action sheet.
 */
package com.garvivo.app

import androidx.compose.runtime.MutableState

import com.garvivo.app.data.model.VideoItem

private class SetActionSheetVideoClip(
    private val actionSheetVideo: MutableState<VideoItem?>,
) : (VideoItem) -> Unit {
    /**
     * Later calls overwrite earlier ones, and this callback never resets the state to null.
     */
    override fun invoke(video: VideoItem) {
        actionSheetVideo.value = video
    }
}
