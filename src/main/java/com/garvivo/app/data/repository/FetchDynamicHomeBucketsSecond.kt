/*
 * Runs the search described by a FeedQuerySpec's query, sort and date on page pageA, asking for up
 * to 30 results.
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
    page = pageA,
    maxResults = 30
)
