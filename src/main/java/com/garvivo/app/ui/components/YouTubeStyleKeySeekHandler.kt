/*
 * Turns left and right arrow key-down events into ten-second backward or forward seeks, marking
 * each as consumed and bumping the shared interaction counter; every other key goes unhandled.
 */
package com.garvivo.app.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class YouTubeStyleKeySeekHandler(
    private val onSeekByDelta: (Long) -> Unit,
    private val interactionCounter: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down acts, so one press seeks once and its release is reported as unhandled.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionLeft -> {
                interactionCounter.intValue++
                onSeekByDelta(-10_000L)
                true
            }
            Key.DirectionRight -> {
                interactionCounter.intValue++
                onSeekByDelta(10_000L)
                true
            }
            else -> false
        }
    }
}
