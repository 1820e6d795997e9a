/*
 * Click handler that counts the interaction first and then calls onTogglePlayPause, so the count
 * rises even if that throws.
 */
package com.garvivo.app.ui.components

import androidx.compose.runtime.MutableIntState

internal class PlayPauseAction(
    private val onTogglePlayPause: () -> Unit,
    private val interactionCounter: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        interactionCounter.intValue++
        onTogglePlayPause()
    }
}
