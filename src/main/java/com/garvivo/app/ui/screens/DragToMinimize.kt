/*
 * Turns a vertical drag callback into a request to minimize the player.
 */
package com.garvivo.app.ui.screens

import androidx.compose.ui.input.pointer.PointerInputChange

import com.garvivo.app.ui.viewmodel.VideoViewModel

internal class DragToMinimize(private val viewModel: VideoViewModel) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        // Only a drag step above 32 triggers minimizing, so small or negative steps are ignored.
        if (dragAmount > 32f) viewModel.minimizePlayer()
    }
}
