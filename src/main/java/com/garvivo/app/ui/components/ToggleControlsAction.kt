/*
 * Tap handler that flips the shared controls-visible flag and counts the interaction; the offset
 * is ignored, so any tap position toggles alike.
 */
package com.garvivo.app.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class ToggleControlsAction(
    private val controlsVisible: MutableState<Boolean>,
    private val interactionCounter: MutableIntState,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        controlsVisible.value = !controlsVisible.value
        interactionCounter.intValue++
    }
}
