/*
 * Callback that forwards every call to the view model's openCastSheet.
 */
package com.garvivo.app

import com.garvivo.app.ui.viewmodel.VideoViewModel

private class OpenCastSheet(
    private val videoViewModel: VideoViewModel,
) : () -> Unit {
    override fun invoke() {
        videoViewModel.openCastSheet()
    }
}
