/*
 * Runs one paged search for videos related to the given one and returns an empty list on any
 * failure.
 */
package com.garvivo.app.data.repository

import com.garvivo.app.data.model.VideoItem

/**
 * Searches for similar videos by author (or by the title's first three words when the author is
 * blank). The video itself and clips of 15 seconds or less are dropped, duplicates by
 * [VideoItem.id] are removed, then the library flags are applied.
 */
suspend fun VideoRepository.loadMoreRecommendedVideos(
    video: VideoItem,
    page: Int
): List<VideoItem> {
    return try {
        // A whitespace-only author also counts as blank: the title "Cat plays piano badly" gives
        // the query "Cat plays piano".
        val q = video.author.ifBlank { video.title.split(" ").take(3).joinToString(" ") }
        val response = api.search(query = q, type = "video", page = page)
        // An unsuccessful HTTP status yields an empty page rather than an error.
        if (!response.isSuccessful) return emptyList()

        response.body()
            .orEmpty()
            .mapNotNull { it.toVideoItem() }
            .filter { it.id != video.id && it.durationSeconds > 15 }
            .distinctBy { it.id }
            .map { applyLibraryFlags(it) }
    } catch (e: Exception) {
        emptyList()
    }
}
