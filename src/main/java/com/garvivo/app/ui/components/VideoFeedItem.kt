/*
 * Draws the video at each lazy list index as a VideoFeedCard and marks it downloaded when its id
 * is in downloadedIds. Play and channel taps go to the view model, and the more-menu tap goes to
 * onMoreClick.
 */
package com.garvivo.app.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.viewmodel.VideoViewModel

internal class VideoFeedItem(
    private val items: List<VideoItem>,
    private val downloadedIds: Set<String>,
    private val onMoreClick: (VideoItem) -> Unit,
    private val viewModel: VideoViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val video = items[index]
        val isDownloaded = downloadedIds.contains(video.id)
        // The play and channel handlers are created anew on each recomposition. Only the more-menu
        // handler is remembered, keyed on both the callback and the video.
        VideoFeedCard(
            video,
            isDownloaded,
            PlayVideoClick(viewModel, video),
            OpenChannelClick(viewModel, video),
            remember(onMoreClick, video) { MoreMenuClick(onMoreClick, video) },
        )
    }
}
