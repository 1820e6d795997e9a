/*
 * Holds the view model and one video so a parameterless click handler can call playVideo with it.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.viewmodel.VideoViewModel

private class WatchLaterPlayAction(
    private val viewModel: VideoViewModel,
    private val video: VideoItem
) : () -> Unit {
    override operator fun invoke() {
        viewModel.playVideo(video)
    }
}
