/*
 * Records each slider drag step: it marks a drag as active, stores the newest fraction and bumps
 * the interaction counter, but never seeks.
 */
package com.garvivo.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class SliderDragUpdateHandler(
    private val isDraggingSlider: MutableState<Boolean>,
    private val dragFraction: MutableFloatState,
    private val interactionCounter: MutableIntState,
) : (Float) -> Unit {
    override fun invoke(fraction: Float) {
        // This flag stays true until SliderDragEndHandler clears it.
        isDraggingSlider.value = true
        dragFraction.floatValue = fraction
        interactionCounter.intValue++
    }
}
