/*
 * Draws one lazy-list entry as a compact video row. The row is marked downloaded only when the
 * video's id is in downloadedIds. The click handler binds the video to the view model. The
 * more-options handler is remembered for each pair of callback and video.
 */
package com.garvivo.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.components.CompactVideoRow
import com.garvivo.app.ui.viewmodel.VideoViewModel

@Suppress("FunctionName", "kotlin:S100")
internal class LibraryItemCard8(
    private val items: List<VideoItem>,
    private val downloadedIds: Set<String>,
    private val onMoreClick: (VideoItem) -> Unit,
    private val viewModel: VideoViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        // If the id is missing from the set, the video shows as not downloaded. An empty set marks
        // every row as not downloaded.
        val isDownloaded = item.id in downloadedIds
        CompactVideoRow(
            video = item,
            isDownloaded = isDownloaded,
            onClick = LibraryVideoClick7(viewModel = viewModel, vid = item),
            onMoreClick = remember(onMoreClick, item) { LibraryMoreClick7(onMoreClick = onMoreClick, vid = item) },
        )
    }
}
