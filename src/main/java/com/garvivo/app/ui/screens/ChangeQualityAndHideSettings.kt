/*
 * Applies one fixed quality option through the view model, then hides the settings sheet.
 */
package com.garvivo.app.ui.screens

import androidx.compose.runtime.MutableState

import com.garvivo.app.data.model.VideoQuality
import com.garvivo.app.ui.viewmodel.VideoViewModel

internal class ChangeQualityAndHideSettings(
    private val viewModel: VideoViewModel,
    private val quality: VideoQuality,
    private val showSettingsSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.changeQuality(quality)
        // The flag is cleared only after changeQuality returns, so an exception there leaves the
        // sheet open.
        showSettingsSheet.value = false
    }
}
