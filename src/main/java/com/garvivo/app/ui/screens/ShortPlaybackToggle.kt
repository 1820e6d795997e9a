/*
 * Toggles the player between play and pause when invoked, but does nothing unless this short's
 * page is the current one.
 */
package com.garvivo.app.ui.screens

import androidx.media3.exoplayer.ExoPlayer

private class ShortPlaybackToggle(
    private val isCurrentPage: Boolean,
    private val shortExoPlayer: ExoPlayer,
) : () -> Unit {
        override fun invoke() {
            if (isCurrentPage) {
                if (shortExoPlayer.isPlaying) shortExoPlayer.pause() else shortExoPlayer.play()
            }
        }
    }
