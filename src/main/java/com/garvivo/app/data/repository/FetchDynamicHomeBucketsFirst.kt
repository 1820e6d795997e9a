/*
 * Fetches up to 30 trending videos for the given secondary region.
 */
package com.garvivo.app.data.repository

import com.garvivo.app.data.model.VideoItem

private suspend fun VideoRepository.fetchDynamicHomeBucketsFirst(secondaryRegion: String): List<VideoItem> =
    safeTrending(secondaryRegion, 30)
