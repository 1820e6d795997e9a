/*
 * Ends a slider drag by seeking once to the fraction the drag last stored, then clearing the
 * dragging flag and counting the interaction.
 */
package com.garvivo.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class SliderDragEndHandler(
    private val onSeekToFraction: (Float) -> Unit,
    private val dragFraction: MutableFloatState,
    private val isDraggingSlider: MutableState<Boolean>,
    private val interactionCounter: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // This reads the fraction left by SliderDragUpdateHandler; if no update came, the earlier
        // value is used.
        onSeekToFraction(dragFraction.floatValue)
        isDraggingSlider.value = false
        interactionCounter.intValue++
    }
}
