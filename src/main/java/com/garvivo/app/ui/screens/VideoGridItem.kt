/*
 * Draws one video card in a lazy grid. It takes the video at the given index and hands
 * TvVideoGridCard a PlayVideoAction, so clicking the card calls playVideo with that video.
 */
package com.garvivo.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.viewmodel.VideoViewModel

/** Item content for one video card in the video grid. */
class VideoGridItem(
    private val items: List<VideoItem>,
    private val viewModel: VideoViewModel
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val video = items[index]
        TvVideoGridCard(
            video = video,
            onClick = PlayVideoAction(viewModel, video)
        )
    }
}
