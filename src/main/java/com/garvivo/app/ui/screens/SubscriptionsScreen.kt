/*
 * Renders the subscriptions tab as a strip of channel tiles above a feed of videos. It reads three
 * state flows from VideoViewModel (subscribed channels, the subscriptions feed and a loading flag)
 * and recomposes whenever any of them emits. The strip shows the subscribed channels, or a
 * suggested list when there are none. Tapping a tile or a card's author opens that channel through
 * the view model, and tapping a card plays the video. Download status and the "more" action come
 * from the caller, so the screen itself holds no state of its own.
 */
package com.garvivo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvivo.app.data.model.VideoCategories
import com.garvivo.app.data.model.VideoChannel
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.components.ChannelAvatar
import com.garvivo.app.ui.components.VideoFeedCard
import com.garvivo.app.ui.theme.YtBackground
import com.garvivo.app.ui.theme.YtDivider
import com.garvivo.app.ui.theme.YtRed
import com.garvivo.app.ui.theme.YtTextPrimary
import com.garvivo.app.ui.theme.YtTextSecondary
import com.garvivo.app.ui.viewmodel.VideoViewModel

@Composable
fun SubscriptionsScreen(
    viewModel: VideoViewModel,
    downloadedIds: Set<String>,
    bottomContentPadding: Dp,
    onMoreClick: (VideoItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // Each collectAsState subscribes for as long as this composable is on screen, and it starts
    // from the flow's current value, so the first frame already reflects the view model's state.
    val subscribedChannels by viewModel.subscribedChannels.collectAsState()
    val subscriptionsFeed by viewModel.subscriptionsFeed.collectAsState()
    val isLoadingSubscriptions by viewModel.isLoadingSubscriptions.collectAsState()

    // The header falls back to suggested channels whenever the subscribed list is empty. Because
    // showSuggestions uses the same emptiness test, the hint text and the suggested list always
    // appear together.
    val channelHeaderList = if (subscribedChannels.isNotEmpty()) {
        subscribedChannels
    } else {
        VideoCategories.suggestedChannels
    }
    val showSuggestions = subscribedChannels.isEmpty()

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(YtBackground)
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            if (showSuggestions) {
                Text(
                    text = "Canales recomendados • Suscríbete para seguirlos",
                    color = YtTextSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(start = 14.dp, top = 8.dp)
                )
            }

            LazyRow(
                contentPadding = PaddingValues(horizontal = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp)
            ) {
                // Tiles are keyed by channel id so each tile keeps its state when the list
                // changes. Compose lazy lists throw on duplicate keys, so the ids in this list
                // must be unique.
                items(
                    items = channelHeaderList,
                    key = { it.id }
                ) { channel: VideoChannel ->
                    Column(
                        modifier = Modifier
                            .width(66.dp)
                            .clickable {
                                // Subscribed and suggested channels open the same way. The tile
                                // passes only the id, name and avatar URL to the view model.
                                viewModel.openChannel(
                                    channel.id,
                                    channel.name,
                                    channel.avatarUrl
                                )
                            },
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        ChannelAvatar(
                            channelName = channel.name,
                            avatarUrl = channel.avatarUrl,
                            size = 54.dp
                        )
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            text = channel.name,
                            color = YtTextPrimary,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
            HorizontalDivider(color = YtDivider)
        }

        when {
            // The spinner shows only while loading with nothing cached. With loading=true and 5
            // videos already in the feed, the else branch runs, so a refresh keeps the list
            // visible instead of blanking it.
            isLoadingSubscriptions && subscriptionsFeed.isEmpty() -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = YtRed)
                }
            }
            // This branch is reached when the feed is empty and no load is running. It also covers
            // users who have subscriptions whose channels returned no videos, so the message
            // appears even then.
            subscriptionsFeed.isEmpty() -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Suscríbete a canales para ver sus últimos videos aquí",
                        color = YtTextSecondary,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(24.dp)
                    )
                }
            }
            else -> {
                // The caller's bottomContentPadding is added after the last card only, so the
                // final item can scroll clear of whatever the caller reserves that space for. The
                // top 8dp separates the first card from the divider.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 8.dp, bottom = bottomContentPadding)
                ) {
                    // Cards are keyed by video id, which must be unique within the feed for the
                    // same reason as the channel strip.
                    items(
                        items = subscriptionsFeed,
                        key = { it.id }
                    ) { video: VideoItem ->
                        VideoFeedCard(
                            video = video,
                            isDownloaded = downloadedIds.contains(video.id),
                            onClick = { viewModel.playVideo(video) },
                            onAuthorClick = {
                                viewModel.openChannel(
                                    video.authorId,
                                    video.author,
                                    video.authorAvatarUrl
                                )
                            },
                            onMoreClick = { onMoreClick(video) }
                        )
                    }
                }
            }
        }
    }
}
