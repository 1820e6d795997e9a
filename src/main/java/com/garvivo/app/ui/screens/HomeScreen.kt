/*
 * The Home tab: a row of category chips over the feed of the selected category. The feed loads
 * more near its end, refreshes on pull, and in the popular category shows a Shorts shelf after
 * its second card. With nothing to show it offers the downloads and search instead.
 */
package com.garvivo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvivo.app.data.model.VideoCategories
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.downloadsIcon
import com.garvivo.app.searchVideosIcon
import com.garvivo.app.ui.theme.YtRed
import com.garvivo.app.ui.theme.YtTextPrimary
import com.garvivo.app.ui.theme.YtTextSecondary
import com.garvivo.app.ui.viewmodel.VideoViewModel

/**
 * The opt-in is needed because PullToRefreshBox is experimental Material 3 API. The chip row stays
 * fixed above the refresh box, and only the area below it is pulled.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    viewModel: VideoViewModel,
    downloadedIds: Set<String>,
    bottomContentPadding: Dp,
    onMoreClick: (VideoItem) -> Unit,
    onNavigateToLibrary: () -> Unit = HomeScreenNoOp,
    onNavigateToSearch: () -> Unit = HomeScreenNoOp,
    onOpenShorts: (VideoItem) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The parts below read these State objects themselves, so they are kept undelegated.
    val homeVideos = viewModel.homeVideos.collectAsState()
    // selectedCategory and shortsVideos are handed on as State, so the chip and feed items read
    // the current value when they draw, not a value captured here.
    val selectedCategory = viewModel.selectedCategory.collectAsState()
    val shortsVideos = viewModel.shortsVideos.collectAsState()
    // Passing the State itself lets the load-more collector see the live flag on each emission,
    // not the value it had when the effect started.
    val isLoadingMore = viewModel.isLoadingMoreHome.collectAsState()
    // These three are only read in this function, so they are delegated to plain values.
    val isLoadingHome by viewModel.isLoadingHome.collectAsState()
    val isRefreshing by viewModel.isRefreshingHome.collectAsState()
    val isOnline by viewModel.isOnline.collectAsState()
    // The same list state survives recomposition, which keeps the scroll effects below from
    // restarting.
    val listState = rememberLazyListState()
    val chips = VideoCategories.homeChips

    // Asks for the next page once one of the last four cards is visible.
    LaunchedEffect(listState) {
        // snapshotFlow emits only when the provided value changes, so the collector runs once per
        // change of the last visible index, not once per frame.
        snapshotFlow(LastVisibleIndexProvider(listState))
            .collect(HomeVideosLoadMoreCollector(viewModel, homeVideos, isLoadingMore))
    }
    // A freshly loaded feed (new chip or refresh) starts from the top; pages appended keep the
    // first card, so loading more does not jump.
    LaunchedEffect(homeVideos.value.firstOrNull()?.id) { listState.scrollToItem(0) }

    Column(modifier = modifier.fillMaxSize()) {
        // The item builder is rebuilt only when chips or viewModel change. selectedCategory is not
        // a key because the builder holds the State and reads it on use.
        val chipItem = remember(chips, viewModel) { HomeCategoryItem(chips, selectedCategory, viewModel) }
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keys come from chip ids, so no two chips may share an id. Only the index is passed
            // on, and chipItem runs with the LazyItemScope as its receiver.
            items(count = chips.size, key = { chips[it].id }) { index -> chipItem(this, index) }
        }
        // Only a pull sets isPullRefresh to true. The indicator follows isRefreshing from the view
        // model.
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = { viewModel.refreshHome(isPullRefresh = true) },
            modifier = Modifier.fillMaxSize()
        ) {
            val videos = homeVideos.value
            when {
                // Branch order decides the empty case: empty and loading shows the spinner, empty
                // and not loading shows HomeEmptyState, and any non-empty list shows the feed even
                // while isLoadingHome is true.
                videos.isEmpty() && isLoadingHome -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(color = YtRed)
                }
                videos.isEmpty() -> HomeEmptyState(isOnline, onNavigateToLibrary, onNavigateToSearch)
                else -> {
                    // This object is built anew on each recomposition of this branch and holds the
                    // current videos and states for the items below.
                    val feedItem = VideoFeedItemContent(
                        videos, downloadedIds, onMoreClick, onOpenShorts, viewModel, selectedCategory, shortsVideos
                    )
                    // bottomContentPadding is added after the last item, so the final card can
                    // scroll clear of whatever the caller overlays at the bottom.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(bottom = bottomContentPadding)
                    ) {
                        // VideoItemIdKey must give each video a distinct key. Only the index is
                        // forwarded, and feedItem looks the video up in its own list.
                        itemsIndexed(videos, key = VideoItemIdKey) { index, _ ->
                            with(feedItem) { invoke(index) }
                        }
                        // The spinner item is appended after every video and only while the flag
                        // is true. Its fixed key keeps it from clashing with the video keys.
                        if (isLoadingMore.value) {
                            item(key = "home_loading_more") {
                                Box(Modifier.fillMaxWidth().padding(16.dp), Alignment.Center) {
                                    CircularProgressIndicator(color = YtRed)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Empty feed: why, plus shortcuts to the downloads and to search. */
@Composable
private fun HomeEmptyState(isOnline: Boolean, onNavigateToLibrary: () -> Unit, onNavigateToSearch: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // Only isOnline picks the headline. The hint and both shortcuts below are shown either
        // way.
        Text(
            text = if (isOnline) "No hay videos para mostrar" else "Sin conexión a internet",
            color = YtTextPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = "Mira tus descargas o busca un video.",
            color = YtTextSecondary,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 6.dp)
        )
        Row(modifier = Modifier.padding(top = 12.dp)) {
            // Each button calls the caller's callback directly, with no view model in between.
            IconButton(onClick = onNavigateToLibrary, content = downloadsIcon)
            IconButton(onClick = onNavigateToSearch, content = searchVideosIcon)
        }
    }
}

/** Horizontal shelf of up to ten shorts; tapping one opens the Shorts tab on that short. */
@Composable
internal fun HomeShortsShelf(shorts: List<VideoItem>, onOpenShorts: (VideoItem) -> Unit) {
    // The item builder is rebuilt only when the shorts list or the callback changes.
    val shelfItem = remember(shorts, onOpenShorts) { ShortsShelfItem(shorts, onOpenShorts) }
    // Remembered without keys, so one key object serves this shelf for as long as it stays in
    // composition.
    val shelfKey = remember { ShortsShelfKey() }
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp)) {
        Text(
            text = "Shorts",
            color = YtTextPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The keys from shelfKey must be distinct across the row. Only the index reaches
            // shelfItem, which reads the short from its own list.
            itemsIndexed(shorts, key = { _, short -> shelfKey(short) }) { index, _ ->
                with(shelfItem) { invoke(index) }
            }
        }
    }
}
