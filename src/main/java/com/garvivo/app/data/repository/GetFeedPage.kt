/*
 * Builds feed pages after the first. Page 1 or lower goes to getFeedForCategory; otherwise the
 * category decides a query spec, a start page and a minimum duration in seconds, which are passed
 * to fetchPagedSpec. The shared homeFeedRotation counter advances on every call, so repeated requests
 * pick different specs and pages. Any exception becomes a failed Result.
 */
package com.garvivo.app.data.repository

import com.garvivo.app.data.model.VideoCategory
import com.garvivo.app.data.model.VideoItem

suspend fun VideoRepository.getFeedPage(page: Int, category: VideoCategory): Result<List<VideoItem>> {
    if (page <= 1) return getFeedForCategory(category)

    return try {
        val rotation = homeFeedRotation.getAndIncrement()
        val (spec, apiPage, minDurationSec) = if (category.isPopular) {
            // Example: with rotation 0, page 2 picks pool index 0, and page 3 moves five entries
            // on, wrapping by pool size.
            val specIndex = positiveMod(rotation * 3 + (page - 2) * 5, homeTopicPool.size)
            val selectedSpec = homeTopicPool[specIndex]
            val specPage = (page - 2) / homeTopicPool.size + rotation
            Triple(
                selectedSpec,
                positiveMod(specPage, selectedSpec.maxPage) + 1,
                45
            )
        } else if (category.isTrending) {
            val queue = listOf(
                VideoRepository.FeedQuerySpec("tendencias hoy colombia", "views", "week", maxPage = 2),
                VideoRepository.FeedQuerySpec("videos virales español", "views", "week", maxPage = 2),
                VideoRepository.FeedQuerySpec("lo más visto hoy latinoamérica", date = "week", maxPage = 2),
                VideoRepository.FeedQuerySpec("noticias entretenimiento hoy español", "views", "week", maxPage = 2)
            )
            // Example: page 2 with rotation 1 picks the second spec, and the start page rises by
            // one every four pages.
            val selectedSpec = queue[positiveMod(page - 2 + rotation, queue.size)]
            Triple(selectedSpec, (page - 2) / queue.size + 1, 15)
        } else {
            Triple(
                VideoRepository.FeedQuerySpec(category.query, null, null, 4),
                page,
                15
            )
        }

        fetchPagedSpec(
            spec = spec,
            apiPage = apiPage,
            minDurationSec = minDurationSec,
            rot = rotation
        )
    } catch (e: Exception) {
        Result.failure(e)
    }
}
