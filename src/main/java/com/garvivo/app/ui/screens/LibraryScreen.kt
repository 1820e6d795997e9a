/*
 * Builds the library screen as one scrolling list. It reads history, downloads, download progress,
 * watch-later, liked and online state from the view model's flows. It then shows a connectivity
 * notice, the history strip, any active downloads, a tab row, and the rows of the chosen tab. The
 * only local state is the selected tab. The set of downloaded ids is derived from the downloads so
 * that rows in the other tabs can mark videos already saved.
 */
package com.garvivo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.theme.YtBackground
import com.garvivo.app.ui.theme.YtRed
import com.garvivo.app.ui.theme.YtSurface
import com.garvivo.app.ui.theme.YtTextPrimary
import com.garvivo.app.ui.theme.YtTextSecondary
import com.garvivo.app.ui.viewmodel.VideoViewModel
import kotlin.ranges.coerceIn

/**
 * Hosts the whole library list, using bottomContentPadding as bottom content padding so the last
 * row can scroll clear of overlaying bars. Every row's overflow action is sent to onMoreClick.
 */
@Composable
fun LibraryScreen(
    viewModel: VideoViewModel,
    initialTab: Int = 0,
    bottomContentPadding: Dp,
    onMoreClick: (VideoItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    val history by viewModel.historyVideos.collectAsState()
    val downloads by viewModel.downloadedVideos.collectAsState()
    val downloadProgress by viewModel.downloadProgress.collectAsState()
    val watchLater by viewModel.watchLaterVideos.collectAsState()
    val liked by viewModel.likedVideos.collectAsState()
    val isOnline by viewModel.isOnline.collectAsState()
    // Keyed on initialTab, so when the caller passes a new initial tab the selection resets to it.
    // Otherwise the user's last tap survives recomposition.
    var selectedSection by remember(initialTab) { mutableIntStateOf(initialTab) }
    // Rebuilt only when the downloads list changes, so the per-row membership checks below use a
    // hash set instead of rescanning the list.
    val downloadedIds = remember(downloads) { downloads.map { it.id }.toSet() }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(YtBackground),
        contentPadding = PaddingValues(bottom = bottomContentPadding),
    ) {
        // The offline notice is the first list item, so it sits above history whenever isOnline is
        // false.
        if (!isOnline) item { OfflineNotice() }
        item { HistorySection(history, viewModel) }
        // The progress section is added only while at least one download is tracked. The history
        // list goes with the progress data to the section that shows it.
        if (downloadProgress.isNotEmpty()) {
            item { DownloadProgressSection(downloadProgress, history) }
        }
        item {
            SectionTabs(
                downloads = downloads,
                watchLater = watchLater,
                liked = liked,
                selected = selectedSection,
                onSelect = { selectedSection = it },
            )
        }
        // Tab 0 shows downloads and tab 1 shows watch-later. Any other value, including an
        // out-of-range one, falls through to liked.
        when (selectedSection) {
            0 -> {
                if (downloads.isEmpty()) {
                    item { EmptyDownloadsNotice() }
                } else {
                    // Rows are keyed by video id, and LazyColumn requires those keys to be unique.
                    // A list holding the same id twice would throw when laid out.
                    items(downloads, key = { it.id }) { video ->
                        DownloadedVideoRow(video, onMoreClick, viewModel)
                    }
                }
            }
            1 -> {
                if (watchLater.isEmpty()) {
                    item { EmptyWatchLaterNotice() }
                } else {
                    items(watchLater, key = { it.id }) { video ->
                        VideoRow(video, video.id in downloadedIds, onMoreClick, viewModel)
                    }
                }
            }
            else -> {
                if (liked.isEmpty()) {
                    item { EmptyLikedNotice() }
                } else {
                    items(liked, key = { it.id }) { video ->
                        VideoRow(video, video.id in downloadedIds, onMoreClick, viewModel)
                    }
                }
            }
        }
    }
}

/**
 * A fixed-width card with a 16:9 thumbnail, an optional duration badge, an optional watch-progress
 * bar, and the title and author beneath.
 */
@Composable
internal fun HistoryCard(video: VideoItem, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .width(156.dp)
            .clickable { onClick() },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(8.dp))
                .background(YtSurface),
        ) {
            AsyncImage(
                model = video.thumbnailUrl,
                contentDescription = video.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            val duration = video.formattedDuration()
            // The badge is skipped when the formatted duration is blank.
            if (duration.isNotBlank()) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(5.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color.Black.copy(alpha = 0.84f))
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                ) {
                    Text(
                        text = duration,
                        color = Color.White,
                        fontSize = 10.sp,
                    )
                }
            }
            // A progress bar is drawn only for a known length and more than 1.5 s watched. The
            // duration check also avoids dividing by zero.
            if (video.durationSeconds > 0 && video.lastWatchPositionMs > 1500L) {
                // Converts seconds to milliseconds before dividing. For example, 30000 ms watched
                // of 120 s gives 30000 / 120000 = 0.25, so a quarter of the bar is filled. A saved
                // position past the end is clamped to 1.
                val progress = (video.lastWatchPositionMs / (video.durationSeconds * 1000f)).coerceIn(0f, 1f)
                // A faint full-width track along the bottom edge of the thumbnail, with the red
                // fill drawn on top.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(Color.White.copy(alpha = 0.25f)),
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress)
                            .height(3.dp)
                            .background(YtRed),
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // The title is capped at two lines and the author at one, with an ellipsis, so cards in
        // the strip keep a similar height.
        Text(
            text = video.title,
            color = YtTextPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        Text(
            text = video.author,
            color = YtTextSecondary,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Shows a single centered line of secondary text with generous vertical padding, for a section
 * that has nothing to list.
 */
@Composable
private fun EmptyLibraryNotice(message: String) {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 48.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(message, color = YtTextSecondary, fontSize = 14.sp)
    }
}

@Composable
private fun EmptyDownloadsNotice() = EmptyLibraryNotice("Los videos que descargues aparecerán aquí")

@Composable
private fun EmptyWatchLaterNotice() = EmptyLibraryNotice("Guarda videos para ver más tarde y aparecerán aquí")

@Composable
private fun EmptyLikedNotice() = EmptyLibraryNotice("Los videos que te gusten aparecerán aquí")

/**
 * A full-width strip telling the user there is no connection, so only downloads can be played.
 */
@Composable
private fun OfflineNotice() {
    Row(
        Modifier
            .fillMaxWidth()
            .background(YtSurface)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.CloudOff, contentDescription = null, modifier = Modifier.size(18.dp), tint = YtRed)
        Spacer(Modifier.width(10.dp))
        Text("Sin conexión: puedes ver tus videos descargados", color = YtTextPrimary, fontSize = 13.sp)
    }
}
