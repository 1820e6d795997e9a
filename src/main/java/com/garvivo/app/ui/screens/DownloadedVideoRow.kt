/*
 * Draws one downloaded video as a full-width row. The row holds the video's compact row, always
 * marked as downloaded, followed by a delete icon button. Each click handler is a small object
 * that binds that video to the view model or to the more-options callback.
 */
package com.garvivo.app.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.components.CompactVideoRow
import com.garvivo.app.ui.theme.YtTextSecondary
import com.garvivo.app.ui.viewmodel.VideoViewModel

@Composable
internal fun DownloadedVideoRow(
    item: VideoItem,
    onMoreClick: (VideoItem) -> Unit,
    viewModel: VideoViewModel
) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the compact row all the width left after the icon button. The
            // more-click handler is remembered with onMoreClick and item as keys, so it is rebuilt
            // only when one of them changes. The click handler is a new object on every
            // composition.
            CompactVideoRow(
                video = item,
                isDownloaded = true,
                onClick = DownloadPlayAction(viewModel = viewModel, video = item),
                onMoreClick = remember(onMoreClick, item) { DownloadMoreAction(onMoreClick = onMoreClick, video = item) },
                modifier = Modifier.weight(1f),
            )
            // The button's action is bound to the same video and view model as the row click, and
            // deletes that video's download.
            IconButton(
                onClick = DeleteDownloadAction(viewModel = viewModel, video = item),
                content = { Icon(Icons.Default.Delete, contentDescription = "Eliminar descarga", tint = YtTextSecondary) }
            )
        }
}
