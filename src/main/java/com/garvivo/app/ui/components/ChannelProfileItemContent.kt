/*
 * Renders one row of a lazy video list: the instance holds the videos, the downloaded ids and two
 * handlers, and invoke picks the video at the given index and passes it to CompactVideoRow with
 * callbacks bound to that video.
 */
package com.garvivo.app.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.garvivo.app.data.model.VideoItem

internal class ChannelProfileItemContent(
    private val items: List<VideoItem>,
    private val downloadedIds: Set<String>,
    private val onVideoClick: (VideoItem) -> Unit,
    private val onMoreClick: (VideoItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws, so the list's item count has to
        // match items.size.
        val video = items[index]
        val downloaded = video.id in downloadedIds
        // Callbacks are kept across recompositions until the handler or the item changes.
        val onClick = remember(onVideoClick, video) { { onVideoClick(video) } }
        val onMore = remember(onMoreClick, video) { { onMoreClick(video) } }
        CompactVideoRow(
            video = video,
            isDownloaded = downloaded,
            onClick = onClick,
            onMoreClick = onMore
        )
    }
}
