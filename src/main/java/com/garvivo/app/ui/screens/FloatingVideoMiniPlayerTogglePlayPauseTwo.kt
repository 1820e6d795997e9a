/*
 * A no-argument callback that forwards every call to the view model's play/pause toggle.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.ui.viewmodel.VideoViewModel

internal class FloatingVideoMiniPlayerTogglePlayPauseTwo(
    private val viewModel: VideoViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.togglePlayPause()
    }
}
