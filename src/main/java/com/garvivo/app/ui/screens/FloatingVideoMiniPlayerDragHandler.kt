/*
 * Turns each drag step's amount into a player action: a strongly negative step expands the player
 * and a strongly positive step closes it.
 */
package com.garvivo.app.ui.screens

import androidx.compose.ui.input.pointer.PointerInputChange

import com.garvivo.app.ui.viewmodel.VideoViewModel

internal class FloatingVideoMiniPlayerDragHandler(
    private val viewModel: VideoViewModel
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        // Dragging past a threshold in one direction expands the player, in the other closes it
        when {
            dragAmount < -24f -> viewModel.expandPlayer()
            dragAmount > 32f -> viewModel.closePlayer()
        }
    }
}
