/*
 * Draws one watch-later or liked video as a compact video row, marked downloaded as the caller
 * says. The click handler binds the video to the view model. The more-options handler is
 * remembered for each pair of callback and video.
 */
package com.garvivo.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.components.CompactVideoRow
import com.garvivo.app.ui.viewmodel.VideoViewModel

@Composable
internal fun VideoRow(
    item: VideoItem,
    isDownloaded: Boolean,
    onMoreClick: (VideoItem) -> Unit,
    viewModel: VideoViewModel
) {
        CompactVideoRow(
            video = item,
            isDownloaded = isDownloaded,
            onClick = PlayVideoAction(viewModel = viewModel, video = item),
            onMoreClick = remember(onMoreClick, item) { MoreClickAction(onMoreClick = onMoreClick, video = item) },
        )
}
