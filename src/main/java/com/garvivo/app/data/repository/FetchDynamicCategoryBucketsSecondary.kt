/*
 * Searches the category's query unsorted and undated, on page 2 when pagePrimary is 1 and page 1
 * otherwise, so the two pages always differ.
 */
package com.garvivo.app.data.repository

import com.garvivo.app.data.model.VideoCategory
import com.garvivo.app.data.model.VideoItem

private suspend fun VideoRepository.fetchDynamicCategoryBucketsSecondary(
    category: VideoCategory,
    pagePrimary: Int
): List<VideoItem> = safeSearchVideos(
    query = category.query,
    sortBy = null,
    date = null,
    page = if (pagePrimary == 1) 2 else 1
)
