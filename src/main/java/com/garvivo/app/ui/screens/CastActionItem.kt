/*
 * Renders the cast chip for a lazy list item. Its look depends on whether the cast state reports a
 * connected TV, and clicks go to OpenCastSheetAction in either case.
 */
package com.garvivo.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.Cast
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State

import com.garvivo.app.cast.CastUiState
import com.garvivo.app.ui.theme.ytBlueAccent
import com.garvivo.app.ui.viewmodel.VideoViewModel

import kotlin.Unit
import kotlin.jvm.functions.Function3

class CastActionItem(
    private val castState: State<CastUiState>,
    private val viewModel: VideoViewModel
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        // All three properties test connectedTv for null. Non-null gives CastConnected, "En TV"
        // and a highlighted chip in ytBlueAccent, while null gives Cast and "Transmitir a TV". The
        // state is read each time invoke runs rather than captured once at construction.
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
            accentColor = ytBlueAccent,
            onClickAction = OpenCastSheetAction(viewModel),
            composer = composer
        )
    }
}
