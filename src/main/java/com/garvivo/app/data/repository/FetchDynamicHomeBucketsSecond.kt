/*
 * Runs the search described by a FeedQuerySpec's query, sort and date on page pageA, keeping
 * results longer than the default 20-second minimum.
 */
package com.garvivo.app.data.repository

import com.garvivo.app.data.model.VideoItem

private suspend fun VideoRepository.fetchDynamicHomeBucketsSecond(
    searchSpec: VideoRepository.FeedQuerySpec,
    pageA: Int
): List<VideoItem> = safeSearchVideos(
    query = searchSpec.query,
    sortBy = searchSpec.sortBy,
    date = searchSpec.date,
    page = pageA
)
