/*
 * Zero-argument callback bound to one video; invoking it calls playVideo on the view model with
 * that video.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.viewmodel.VideoViewModel

internal class DownloadPlayAction(
    private val viewModel: VideoViewModel,
    private val video: VideoItem
) : () -> Unit {
    override operator fun invoke() {
        viewModel.playVideo(video)
    }
}
