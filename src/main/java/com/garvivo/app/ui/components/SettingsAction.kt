/*
 * Click handler that counts the interaction first and then calls onOpenSettings, so the count
 * rises even if that throws.
 */
package com.garvivo.app.ui.components

import androidx.compose.runtime.MutableIntState

internal class SettingsAction(
    private val onOpenSettings: () -> Unit,
    private val interactionCounter: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        interactionCounter.intValue++
        onOpenSettings()
    }
}
