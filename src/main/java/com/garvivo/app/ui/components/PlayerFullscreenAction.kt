/*
 * Picks one of two callbacks by reading playerState.isFullscreen at each invoke, not at
 * construction; unlike its siblings it leaves any interaction counter untouched.
 */
package com.garvivo.app.ui.components

import com.garvivo.app.playback.VideoPlayerState

internal class PlayerFullscreenAction(
    private val playerState: VideoPlayerState,
    private val onToggleFullscreen: () -> Unit,
    private val onMinimize: () -> Unit,
) : () -> Unit {
    // Leaves fullscreen when in it, otherwise minimizes the player.
    override fun invoke() {
        if (playerState.isFullscreen) onToggleFullscreen() else onMinimize()
    }
}
