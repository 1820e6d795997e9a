/*
 * Tap handler that behaves exactly like ToggleControlsAction: it flips controls visibility and
 * counts the interaction, ignoring the tap offset.
 */
package com.garvivo.app.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class RightToggleControlsAction(
    private val controlsVisible: MutableState<Boolean>,
    private val interactionCounter: MutableIntState,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        controlsVisible.value = !controlsVisible.value
        interactionCounter.intValue++
    }
}
