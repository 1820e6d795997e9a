/*
 * Renders the cast chip for a lazy list item. Its look depends on whether the cast state reports a
 * connected TV, and clicks go to OpenCastSheetAction in either case.
 */
package com.garvivo.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.Cast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.garvivo.app.cast.CastUiState
import com.garvivo.app.ui.theme.YtBlueAccent
import com.garvivo.app.ui.viewmodel.VideoViewModel

@Composable
internal fun CastAction(
    castState: State<CastUiState>,
    viewModel: VideoViewModel
) {
    // All three properties test connectedTv for null. Non-null gives CastConnected, "En TV"
    // and a highlighted chip in YtBlueAccent, while null gives Cast and "Transmitir a TV". The
    // state is read on each recomposition rather than captured once.
    WatchActionChip(
        icon = (
            if (castState.value.connectedTv != null) {
                Icons.Filled.CastConnected
            }
            else {
                Icons.Filled.Cast
            }
            ),
        text = (
            if (castState.value.connectedTv != null) {
                "En TV"
            }
            else {
                "Transmitir a TV"
            }
            ),
        highlighted = (castState.value.connectedTv != null),
        accentColor = YtBlueAccent,
        onClickAction = OpenCastSheetAction(viewModel)
    )
}
