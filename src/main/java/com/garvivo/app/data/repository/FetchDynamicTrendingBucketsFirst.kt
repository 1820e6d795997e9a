/*
 * Fetches the trending videos longer than 20 seconds, always for region code "CO".
 */
package com.garvivo.app.data.repository

import com.garvivo.app.data.model.VideoItem

private suspend fun VideoRepository.fetchDynamicTrendingBucketsFirst(): List<VideoItem> =
    safeTrending(region = "CO", minDurationSec = 20)
