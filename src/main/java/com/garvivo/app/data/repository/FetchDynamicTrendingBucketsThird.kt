/*
 * Runs a FeedQuerySpec's query, sort and date as a search, always on page 1, keeping results
 * longer than the default 20-second minimum.
 */
package com.garvivo.app.data.repository

import com.garvivo.app.data.model.VideoItem

private suspend fun VideoRepository.fetchDynamicTrendingBucketsThird(queryA: VideoRepository.FeedQuerySpec): List<VideoItem> =
    safeSearchVideos(
        query = queryA.query,
        sortBy = queryA.sortBy,
        date = queryA.date,
        page = 1
    )
