/*
 * Runs the search described by a FeedQuerySpec's query, sort and date on the given page, keeping
 * results longer than the default 20-second minimum.
 */
package com.garvivo.app.data.repository

import com.garvivo.app.data.model.VideoItem

private suspend fun VideoRepository.fetchDynamicHomeBucketsSecond(
    searchSpec: VideoRepository.FeedQuerySpec,
    page: Int
): List<VideoItem> = safeSearchVideos(
    query = searchSpec.query,
    sortBy = searchSpec.sortBy,
    date = searchSpec.date,
    page = page
)
