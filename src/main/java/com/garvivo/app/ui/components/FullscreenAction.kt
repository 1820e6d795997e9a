/*
 * Click handler that counts the interaction first and then calls onToggleFullscreen, without
 * checking the current fullscreen state as PlayerFullscreenAction does.
 */
package com.garvivo.app.ui.components

import androidx.compose.runtime.MutableIntState

internal class FullscreenAction(
    private val onToggleFullscreen: () -> Unit,
    private val interactionCounter: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        interactionCounter.intValue++
        onToggleFullscreen()
    }
}
