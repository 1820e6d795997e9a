/*
 * Pairs the view model with one video; invoking it starts playback of that video through
 * playVideo.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.viewmodel.VideoViewModel

private class LikedPlayAction(
    private val viewModel: VideoViewModel,
    private val video: VideoItem
) : () -> Unit {
    override operator fun invoke() {
        viewModel.playVideo(video)
    }
}
