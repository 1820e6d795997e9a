/*
 * Shows a Media3 PlayerView, inflated from an XML layout, inside Compose through AndroidView. The
 * factory builds the view once, binds the player and sets focus, resize mode and screen-on flag,
 * while update reapplies the caller's current arguments on later recompositions.
 */
package com.garvivo.app.ui.components

import android.view.LayoutInflater
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.garvivo.app.R

// Composable that hosts a native PlayerView.
@Composable
fun TitoNativePlayerSurface(
    player: Player,
    resizeZoom: Boolean = false,
    keepScreenOn: Boolean = true,
    modifier: Modifier = Modifier
) {
    // The factory runs once per view instance, and update runs after it and on every
    // recomposition, so new arguments apply without re-inflating.
    AndroidView(
        factory = { ctx ->
            val v = LayoutInflater.from(ctx).inflate(
                R.layout.tito_video_player_view,
                null
            ) as PlayerView
            v.player = player
            v.isFocusable = false
            v.isFocusableInTouchMode = false
            v.resizeMode = if (resizeZoom) {
                // ZOOM fills the bounds and crops overflow, while FIT keeps the whole frame with
                // letterboxing.
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            } else {
                AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
            v.keepScreenOn = keepScreenOn
            v
        },
        modifier = modifier,
        update = { playerView ->
            if (playerView.player !== player) {
                // The identity check rebinds only when the caller passes a different Player
                // instance.
                playerView.player = player
            }
            val mode = if (resizeZoom) {
                // This mapping repeats the factory's and must stay in step with it.
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            } else {
                AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
            if (playerView.resizeMode != mode) {
                // Comparing first avoids reassigning an unchanged mode on every recomposition.
                playerView.resizeMode = mode
            }
            playerView.keepScreenOn = keepScreenOn
        }
    )
}
