/*
 * Renders the watch-later chip for a lazy list item. The saved flag picks the filled or outlined
 * clock icon, the label and the highlight. Clicks go to WatchLaterToggleAction, which flips the
 * saved state in VideoViewModel and shows a toast.
 */
package com.garvivo.app.ui.screens

import android.content.Context

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WatchLater
import androidx.compose.material.icons.outlined.WatchLater as OutlinedWatchLater
import androidx.compose.runtime.Composable

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.theme.YtRed
import com.garvivo.app.ui.viewmodel.VideoViewModel

@Composable
internal fun SaveLaterAction(
    isSavedLater: Boolean,
    viewModel: VideoViewModel,
    currentVideo: VideoItem,
    context: Context
) {
    // The flag comes from the caller, so the chip changes when the caller passes the new flag.
    WatchActionChip(
        icon = if (isSavedLater) Icons.Filled.WatchLater else Icons.Outlined.OutlinedWatchLater,
        text = if (isSavedLater) "Guardado" else "Ver más tarde",
        highlighted = isSavedLater,
        accentColor = YtRed,
        onClickAction = WatchLaterToggleAction(viewModel, currentVideo, context)
    )
}
