/*
 * A no-argument callback that flips play and pause through the view model once per call.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.ui.viewmodel.VideoViewModel

internal class FloatingVideoMiniPlayerTogglePlayPause(
    private val viewModel: VideoViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.togglePlayPause()
    }
}
