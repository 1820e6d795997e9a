/*
 * Renders one row of a lazy feed list by index. It looks the item up and marks it downloaded when
 * its id is in the given set. Tapping the card plays it, the avatar opens its channel, and the
 * more action goes to the callback.
 */
package com.garvivo.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.garvivo.app.data.model.VideoCategory
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.components.VideoFeedCard
import com.garvivo.app.ui.viewmodel.VideoViewModel

internal class VideoFeedItemContent(
    private val items: List<VideoItem>,
    private val downloadedIds: Set<String>,
    private val onMoreClick: (VideoItem) -> Unit,
    private val onOpenShorts: (VideoItem) -> Unit,
    private val viewModel: VideoViewModel,
    private val selectedCategory: State<VideoCategory>,
    private val shortsVideos: State<List<VideoItem>>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        val isDownloaded = downloadedIds.contains(item.id)
        VideoFeedCard(
            video = item,
            isDownloaded = isDownloaded,
            onClick = PlayVideoAction(viewModel, item),
            onAuthorClick = OpenChannelAction(viewModel, item),
            onMoreClick = { onMoreClick(item) }
        )
        // The shorts shelf follows the second item of the popular feed
        if (index == 1 && selectedCategory.value.isPopular && shortsVideos.value.isNotEmpty()) {
            // Only the first ten shorts reach the shelf, and an empty list skips it. Reading both
            // State values here makes the second row recompose when the category or the shorts
            // change.
            HomeShortsShelf(shortsVideos.value.take(10), onOpenShorts)
        }
    }
}
