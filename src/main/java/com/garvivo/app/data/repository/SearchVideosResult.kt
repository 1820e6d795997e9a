/*
 * Searches videos and returns a Result: blank queries and unsuccessful or empty responses give an
 * empty success, and only thrown exceptions become failures.
 */
package com.garvivo.app.data.repository

import com.garvivo.app.data.model.VideoItem

internal suspend fun VideoRepository.searchVideosResult(query: String, page: Int): Result<List<VideoItem>> {
    if (query.isBlank()) return Result.success(emptyList())
    return try {
        val response = api.search(query.trim(), type = "video", page = page)
        val body = response.body()
        if (response.isSuccessful && body != null) {
            // Live entries without a positive duration are dropped, and duplicate ids keep their
            // first occurrence.
            val videos = body
                .mapNotNull { it.toVideoItem() }
                .filterNot { video -> video.liveNow && video.durationSeconds <= 0 }
                .distinctBy { it.id }
                .map { video -> applyLibraryFlags(video) }
            // Streams are prewarmed before the list is returned.
            prewarmVideos(videos)
            Result.success(videos)
        } else {
            Result.success(emptyList())
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
