/*
 * Fetches up to 20 trending videos, always for region code "CO".
 */
package com.garvivo.app.data.repository

import com.garvivo.app.data.model.VideoItem

private suspend fun VideoRepository.fetchDynamicTrendingBucketsFirst(): List<VideoItem> =
    safeTrending(regionCode = "CO", maxResults = 20)
