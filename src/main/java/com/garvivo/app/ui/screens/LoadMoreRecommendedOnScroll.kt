/*
 * Collects emitted last-visible indices and asks the view model for more recommended videos once
 * the list nears its end.
 */
package com.garvivo.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.viewmodel.VideoViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreRecommendedOnScroll(private val listState: LazyListState, private val viewModel: VideoViewModel, private val recommendedVideos: State<List<VideoItem>>, private val isLoadingMoreRecs: State<Boolean>) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val total = listState.layoutInfo.totalItemsCount
        // Fires within the last four items, for example at index 16 of 20 total. It is skipped
        // while the list is empty or a load is already running, so repeated emissions do not pile
        // up requests.
        if (recommendedVideos.value.isNotEmpty() && value >= total - 4 && !isLoadingMoreRecs.value) {
            viewModel.loadMoreRecommendedVideos()
        }
    }
}
