/*
 * Turns playing one fixed video on the view model into a no-argument callback, used as a card's
 * click handler.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.viewmodel.VideoViewModel

internal class PlayVideoAction(
    private val viewModel: VideoViewModel,
    private val video: VideoItem
) : () -> Unit {
    override fun invoke() {
        viewModel.playVideo(video)
    }
}
