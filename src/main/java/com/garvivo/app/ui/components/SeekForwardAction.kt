/*
 * Tap handler that seeks ten seconds forward through onSeekByDelta, then updates shared Compose
 * state for on-screen feedback and counts the tap.
 */
package com.garvivo.app.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class SeekForwardAction(
    private val onSeekByDelta: (Long) -> Unit,
    private val seekFeedbackRight: MutableState<Boolean>,
    private val seekFeedbackText: MutableState<String>,
    private val interactionCounter: MutableIntState,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // The delta is in milliseconds, so 10_000 means ten seconds ahead.
        onSeekByDelta(10_000L)
        // True marks the forward side; SeekBackwardAction sets false.
        seekFeedbackRight.value = true
        seekFeedbackText.value = "+10 s"
        interactionCounter.intValue++
    }
}
