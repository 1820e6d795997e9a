/*
 * Runs a FeedQuerySpec's query, sort and date as a search, always on page 1, keeping results
 * longer than the default 20-second minimum.
 */
package com.garvivo.app.data.repository

import com.garvivo.app.data.model.VideoItem

private suspend fun VideoRepository.fetchDynamicTrendingBucketsThird(spec: VideoRepository.FeedQuerySpec): List<VideoItem> =
    safeSearchVideos(
        query = spec.query,
        sortBy = spec.sortBy,
        date = spec.date,
        page = 1
    )
