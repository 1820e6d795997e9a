/*
 * Click handler that passes its captured video to the view model's playVideo when invoked.
 */
package com.garvivo.app.ui.components

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.viewmodel.VideoViewModel

internal class PlayVideoClick(
    private val viewModel: VideoViewModel,
    private val video: VideoItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.playVideo(video)
    }
}
