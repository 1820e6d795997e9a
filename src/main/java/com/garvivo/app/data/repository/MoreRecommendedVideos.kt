/*
 * Runs one paged search for videos related to the given one and returns an empty list on any
 * failure.
 */
package com.garvivo.app.data.repository

import com.garvivo.app.data.model.VideoItem

/**
 * Поиск похожих роликов по автору (или первым трём словам названия, если автор пуст).
 * Отсекаются сам ролик и клипы не длиннее 15 секунд, дубли по [VideoItem.id] убираются,
 * затем накладываются флаги библиотеки.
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
