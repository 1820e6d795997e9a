/*
 * Ties an ExoPlayer's lifetime to a Compose effect: when the effect is disposed, the listener is
 * unregistered and then the player is released.
 */
package com.garvivo.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class ShortPlayerDisposable(
    private val shortExoPlayer: ExoPlayer,
    private val listener: Player.Listener,
    ) : DisposableEffectResult {
        override fun dispose() {
            shortExoPlayer.removeListener(listener)
            shortExoPlayer.release()
        }
    }
