/*
 * Full-screen channel page: banner, avatar, name, subscribers, description and a subscribe button
 * above the channel's videos, drawn one CompactVideoRow each through ChannelProfileItemContent.
 * Everything shown comes from the channel passed in; actions go out through the callbacks.
 */
package com.garvivo.app.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.garvivo.app.data.model.VideoChannel
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.theme.YtBackground
import com.garvivo.app.ui.theme.YtChipSurface
import com.garvivo.app.ui.theme.YtRed
import com.garvivo.app.ui.theme.YtSurface
import com.garvivo.app.ui.theme.YtTextPrimary
import com.garvivo.app.ui.theme.YtTextSecondary

/**
 * Back (the arrow or the system key) calls onBack. isTvDevice puts the initial focus on the
 * subscribe button, so a remote can act at once.
 */
@Composable
fun ChannelProfileScreen(
    channel: VideoChannel,
    isLoading: Boolean,
    downloadedIds: Set<String>,
    onBack: () -> Unit,
    onSubscribe: () -> Unit,
    onPlayVideo: (VideoItem) -> Unit,
    onVideoActionsClick: (VideoItem) -> Unit,
    modifier: Modifier = Modifier,
    isTvDevice: Boolean = false
) {
    // BackHandler stays enabled as long as this screen is in composition, so a system back press
    // reaches onBack here instead of handlers registered earlier in the tree.
    BackHandler(onBack = onBack)
    // remember keeps one FocusRequester across recompositions; the subscribe button attaches it
    // through its focusRequester modifier.
    val subscribeFocusRequester = remember { FocusRequester() }
    if (isTvDevice) {
        // LaunchedEffect(Unit) runs once each time this branch enters composition. requestFocus
        // throws if the requester is not yet attached to a laid-out node, and runCatching drops
        // that, so the focus request is then skipped rather than crashing.
        LaunchedEffect(Unit) { runCatching { subscribeFocusRequester.requestFocus() } }
    }
    // The item builder is rebuilt only when one of the four keys differs by equals, so a caller
    // that passes a different callback instance or a new downloaded set gets a fresh
    // ChannelProfileItemContent.
    val itemContent = remember(channel.videos, downloadedIds, onPlayVideo, onVideoActionsClick) {
        ChannelProfileItemContent(channel.videos, downloadedIds, onPlayVideo, onVideoActionsClick)
    }

    // Banner, profile block, optional spinner and the videos all sit in one LazyColumn, so the
    // header scrolls away with the list.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(YtBackground)
    ) {
        // The banner box is a fixed 120 dp high whatever the image size.
        item {
            // A missing banner leaves the plain surface colour behind the back arrow.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .background(YtSurface)
            ) {
                // A blank URL skips AsyncImage entirely instead of requesting an empty model.
                if (channel.bannerUrl.isNotBlank()) {
                    // Crop scales the image to cover the whole 120 dp box and trims what
                    // overflows.
                    AsyncImage(
                        model = channel.bannerUrl,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                }
                // Declared after the image, so it is drawn on top of it. statusBarsPadding keeps
                // it below the status bar, and the translucent black circle keeps the white arrow
                // readable over any banner.
                Box(
                    modifier = Modifier
                        .statusBarsPadding()
                        .padding(8.dp)
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.45f))
                        .clickable(onClick = onBack),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White)
                }
            }
        }
        // The profile block centres every child horizontally.
        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                ChannelAvatar(channel.name, channel.avatarUrl, 72.dp)
                Spacer(Modifier.height(10.dp))
                Text(channel.name, color = YtTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // A blank subscriber count drops the line rather than leaving an empty gap.
                if (channel.subscriberCountText.isNotBlank()) {
                    Text(channel.subscriberCountText, color = YtTextSecondary, fontSize = 13.sp)
                }
                // The spacer is inside the check, so no gap is added when there is no description,
                // and long text is cut to three lines with an ellipsis.
                if (channel.description.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        channel.description,
                        color = YtTextSecondary,
                        fontSize = 13.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The button is a styled Text, and onSubscribe is the same callback in both
                // states, so the caller decides whether a tap subscribes or unsubscribes. clip
                // comes before background and clickable so the fill and ripple follow the rounded
                // shape. Padding comes last, inside the clickable, so the whole pill is tappable.
                Spacer(Modifier.height(12.dp))
                // Red while not subscribed, a quiet chip once subscribed.
                Text(
                    text = if (channel.isSubscribed) "Suscrito" else "Suscribirse",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .focusRequester(subscribeFocusRequester)
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (channel.isSubscribed) YtChipSurface else YtRed)
                        .clickable(onClick = onSubscribe)
                        .padding(horizontal = 22.dp, vertical = 9.dp)
                )
            }
        }
        // The spinner shows only while the first details load has nothing to list yet.
        if (isLoading && channel.videos.isEmpty()) {
            // Once any video arrives, this item is no longer emitted even if isLoading is still
            // true.
            item {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = YtRed)
                }
            }
        }
        // No key is given, so rows are identified by position. itemContent is called with the
        // LazyItemScope as its first argument.
        items(count = channel.videos.size) { index -> itemContent(this, index) }
    }
}
