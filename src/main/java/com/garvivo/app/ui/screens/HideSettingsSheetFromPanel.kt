/*
 * Closes the settings sheet by clearing its flag; calling it while the sheet is hidden changes
 * nothing.
 */
package com.garvivo.app.ui.screens

import androidx.compose.runtime.MutableState

internal class HideSettingsSheetFromPanel(
    private val showSettingsSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSettingsSheet.value = false
    }
}
