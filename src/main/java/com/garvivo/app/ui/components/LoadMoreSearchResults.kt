/*
 * Receives last-visible indices from a flow and asks the view model for another page of search
 * results as the user nears the end.
 */
package com.garvivo.app.ui.components

import androidx.compose.runtime.State

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.viewmodel.VideoViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreSearchResults(
    private val filteredResults: List<VideoItem>,
    private val viewModel: VideoViewModel,
    private val isLoadingMoreSearchState: State<Boolean>,
) : FlowCollector<Int> {
    // Requests the next page once the last visible index is within four items of the end
    override suspend fun emit(value: Int) {
        // With 20 results, indices 16 and up trigger a load. An empty list never triggers, and a
        // load already in flight blocks repeat requests.
        if (filteredResults.isNotEmpty() && value >= filteredResults.size - 4
            && !isLoadingMoreSearchState.value
        ) {
            viewModel.loadMoreSearchResults()
        }
    }
}
