/*
 * Draws one lazy-list entry as a full-width row. The row holds the video's compact row, always
 * marked as downloaded, followed by an icon button. The lazy list supplies the index, which picks
 * the video out of items. Each click handler is a small object that binds that video to the view
 * model or to the more-options callback. The scope argument goes unused.
 */
package com.garvivo.app.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.components.CompactVideoRow
import com.garvivo.app.ui.viewmodel.VideoViewModel

@Suppress("FunctionName", "kotlin:S100")
internal class LibraryItemRow4(
    private val items: List<VideoItem>,
    private val onMoreClick: (VideoItem) -> Unit,
    private val viewModel: VideoViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must be within items, because an out-of-range index throws here.
        val item = items[index]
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
                onClick = LibraryVideoClick5(viewModel = viewModel, vid = item),
                onMoreClick = remember(onMoreClick, item) { LibraryMoreClick5(onMoreClick = onMoreClick, vid = item) },
                modifier = Modifier.weight(1f),
            )
            // The button's action is bound to the same video and view model as the row click. Its
            // content is one shared composable.
            IconButton(
                onClick = LibraryVideoAction5(viewModel = viewModel, vid = item),
                content = ComposableSingletonsLibraryScreenKt.lambda3
            )
        }
    }
}
