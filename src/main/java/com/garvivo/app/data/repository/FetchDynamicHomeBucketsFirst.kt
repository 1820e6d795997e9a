/*
 * Fetches the trending videos longer than 20 seconds for the given secondary region.
 */
package com.garvivo.app.data.repository

import com.garvivo.app.data.model.VideoItem

private suspend fun VideoRepository.fetchDynamicHomeBucketsFirst(secondaryRegion: String): List<VideoItem> =
    safeTrending(secondaryRegion, minDurationSec = 20)
