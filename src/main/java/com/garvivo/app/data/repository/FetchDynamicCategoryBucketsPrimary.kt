/*
 * Runs a search with the category's query, the given sort and date filters and the given page,
 * keeping results longer than the default 20-second minimum.
 */
package com.garvivo.app.data.repository

import com.garvivo.app.data.model.VideoCategory
import com.garvivo.app.data.model.VideoItem

private suspend fun VideoRepository.fetchDynamicCategoryBucketsPrimary(
    category: VideoCategory,
    sortMode: String?,
    dateFilter: String?,
    pagePrimary: Int
): List<VideoItem> = safeSearchVideos(
    query = category.query,
    sortBy = sortMode,
    date = dateFilter,
    page = pagePrimary
)
