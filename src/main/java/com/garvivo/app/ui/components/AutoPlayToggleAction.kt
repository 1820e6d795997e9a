/*
 * Click handler that requests the opposite of the current autoplay flag, then counts the
 * interaction.
 */
package com.garvivo.app.ui.components

import androidx.compose.runtime.MutableIntState

import com.garvivo.app.playback.VideoPlayerState

internal class AutoPlayToggleAction(
    private val onToggleAutoPlay: (Boolean) -> Unit,
    private val playerState: VideoPlayerState,
    private val interactionCounter: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Passes the wanted new value, not a toggle request: true when autoplay is currently off.
        onToggleAutoPlay(!playerState.autoPlayEnabled)
        interactionCounter.intValue++
    }
}
