/*
 * Renders a fixed share chip for a lazy list item. Unlike the other chips it holds no state, so it
 * is never highlighted. Clicking it runs ShareVideoAction with the same context and video to open
 * the chooser.
 */
package com.garvivo.app.ui.screens

import android.content.Context

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.theme.YtTextPrimary

@Composable
internal fun ShareAction(context: Context, currentVideo: VideoItem) {
    WatchActionChip(
        icon = Icons.Filled.Share,
        text = "Compartir",
        highlighted = false,
        accentColor = YtTextPrimary,
        onClickAction = ShareVideoAction(context, currentVideo)
    )
}
