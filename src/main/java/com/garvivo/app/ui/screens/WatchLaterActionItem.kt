/*
 * Renders the watch-later chip for a lazy list item. The saved flag picks the filled or outlined
 * clock icon, the label and the highlight. Clicks go to WatchLaterToggleAction, which flips the
 * saved state in VideoViewModel and shows a toast.
 */
package com.garvivo.app.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WatchLater
import androidx.compose.material.icons.outlined.WatchLater as OutlinedWatchLater
import androidx.compose.runtime.Composer

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.theme.ytRed
import com.garvivo.app.ui.viewmodel.VideoViewModel

import kotlin.Unit
import kotlin.jvm.functions.Function3

class WatchLaterActionItem(
    private val isSavedLater: Boolean,
    private val viewModel: VideoViewModel,
    private val currentVideo: VideoItem,
    private val context: Context
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        // The flag is read only from construction, so the chip shows the state at the time this
        // item was built. It changes only when a new instance with the new flag is supplied.
        WatchActionChip(
            icon = if (isSavedLater) Icons.Filled.WatchLater else Icons.Outlined.OutlinedWatchLater,
            text = if (isSavedLater) "Guardado" else "Ver más tarde",
            highlighted = isSavedLater,
            accentColor = ytRed,
            onClickAction = WatchLaterToggleAction(viewModel, currentVideo, context),
            composer = composer
        )
    }
}
