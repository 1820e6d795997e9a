/*
 * A callback bound to one video that, when invoked, asks the view model to play it.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.viewmodel.VideoViewModel

internal class PlayVideoAction(
    private val viewModel: VideoViewModel,
    private val video: VideoItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.playVideo(video)
    }
}
