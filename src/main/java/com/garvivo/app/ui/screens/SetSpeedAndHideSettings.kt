/*
 * Sets the playback speed bound at construction, exactly as given, and then hides the settings
 * sheet, in that order.
 */
package com.garvivo.app.ui.screens

import androidx.compose.runtime.MutableState

import com.garvivo.app.ui.viewmodel.VideoViewModel

internal class SetSpeedAndHideSettings(
    private val viewModel: VideoViewModel,
    private val speed: Float,
    private val showSettingsSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.setPlaybackSpeed(speed)
        showSettingsSheet.value = false
    }
}
