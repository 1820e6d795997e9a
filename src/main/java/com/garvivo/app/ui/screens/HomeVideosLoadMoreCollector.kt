/*
 * Collects last-visible-index values and asks the view model for the next page of home videos.
 */
package com.garvivo.app.ui.screens

import androidx.compose.runtime.State
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.viewmodel.VideoViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class HomeVideosLoadMoreCollector(
    private val viewModel: VideoViewModel,
    private val homeVideos: State<List<VideoItem>>,
    private val isLoadingMore: State<Boolean>,
) : FlowCollector<Int> {
    // Requests the next page once the last visible index is within 4 items of the end.
    override suspend fun emit(value: Int) {
        val items = homeVideos.value
        // With 20 items, an index of 16 or above triggers the request; an empty list or a load
        // already in progress skips it.
        if (items.isNotEmpty() && value >= items.size - 4 && !isLoadingMore.value) {
            viewModel.loadMoreHomeVideos()
        }
    }
}
