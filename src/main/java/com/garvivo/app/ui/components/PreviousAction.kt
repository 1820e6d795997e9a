/*
 * Click handler that acts only when a previous item exists or playback is past four seconds;
 * otherwise the tap is silently dropped.
 */
package com.garvivo.app.ui.components

import androidx.compose.runtime.MutableIntState

import com.garvivo.app.playback.VideoPlayerState

internal class PreviousAction(
    private val hasPrevious: Boolean,
    private val playerState: VideoPlayerState,
    private val onPrevious: () -> Unit,
    private val interactionCounter: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Example: at 4_000 ms with no previous item nothing happens; at 4_001 ms onPrevious runs.
        if (hasPrevious || playerState.currentPositionMs > 4_000L) {
            interactionCounter.intValue++
            onPrevious()
        }
    }
}
