/*
 * Hides the settings sheet by setting its flag false; repeated calls change nothing.
 */
package com.garvivo.app.ui.screens

import androidx.compose.runtime.MutableState

internal class HideSettingsSheetFromMenu(
    private val showSettingsSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSettingsSheet.value = false
    }
}
