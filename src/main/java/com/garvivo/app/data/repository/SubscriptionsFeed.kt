/*
 * Builds the subscriptions feed by fetching each channel's videos in turn, using suggested
 * channels when the subscription list is empty, and merging everything into one list. A failed or
 * thrown request only skips that channel.
 */
package com.garvivo.app.data.repository

import com.garvivo.app.data.model.VideoCategories
import com.garvivo.app.data.model.VideoChannel
import com.garvivo.app.data.model.VideoItem

internal suspend fun VideoRepository.loadSubscriptionsFeed(
    subscribedChannels: List<VideoChannel>,
): List<VideoItem> {
    val targets = if (subscribedChannels.isNotEmpty()) {
        // Only the first six channels are queried, so with five items per channel the feed holds
        // at most thirty videos.
        subscribedChannels.take(6)
    } else {
        // A blank account: suggested channels.
        VideoCategories.suggestedChannels
    }

    // Channels are queried one after another; a failure does not stop the feed.
    val feed = mutableListOf<VideoItem>()
    for (channel in targets) {
        val response = runCatching { api.getChannelVideos(channel.id) }.getOrNull()
        if (response != null && response.isSuccessful) {
            // Videos of 15 seconds or less are dropped before the per-channel cut of five.
            feed.addAll(
                response.body()
                    ?.videos
                    .orEmpty()
                    .mapNotNull { it.toVideoItem() }
                    .filter { it.durationSeconds > 15 }
                    .take(5)
                    .map { applyLibraryFlags(it) }
            )
        }
    }

    // A video returned by two channels keeps only its first occurrence, in channel order.
    return feed.distinctBy { it.id }
}
