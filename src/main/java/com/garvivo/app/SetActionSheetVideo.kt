/*
 * Stores the tapped video in the shared Compose state, so composables reading that state recompose
 * with it.
 */
package com.garvivo.app

import androidx.compose.runtime.MutableState

import com.garvivo.app.data.model.VideoItem

private class SetActionSheetVideo(
    private val actionSheetVideo: MutableState<VideoItem?>,
) : (VideoItem) -> Unit {
    /**
     * Overwrites any earlier selection and never sets null.
     */
    override fun invoke(video: VideoItem) {
        actionSheetVideo.value = video
    }
}
