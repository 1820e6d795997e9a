/*
 * A no-argument callback that closes the player through the view model on every call.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.ui.viewmodel.VideoViewModel

internal class FloatingVideoMiniPlayerClose(
    private val viewModel: VideoViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.closePlayer()
    }
}
