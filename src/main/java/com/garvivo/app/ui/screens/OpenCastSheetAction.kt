/*
 * Click handler for the cast chip that only asks VideoViewModel to open the cast sheet.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.ui.viewmodel.VideoViewModel


class OpenCastSheetAction(private val viewModel: VideoViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openCastSheet()
    }
}
