package com.garvivo.app.data.repository

import com.garvivo.app.data.model.VideoItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Backup topics from [VideoRepository.shortsTopicPool], searched in parallel, first page. */
suspend fun VideoRepository.loadBackupBuckets(
    scope: CoroutineScope,
    backupIndices: List<Int>,
): List<List<VideoItem>> =
    backupIndices.map { idx ->
        scope.async { safeSearchShorts(shortsTopicPool[idx], null, null, 1) }
    }.awaitAll()

/** Loads a batch of Shorts feed queries in parallel. */
internal suspend fun VideoRepository.loadBuckets(
    scope: CoroutineScope,
    queryBatch: List<Pair<VideoRepository.FeedQuerySpec, Int>>,
): List<List<VideoItem>> =
    queryBatch.map { (spec, apiPage) ->
        scope.async { safeSearchShorts(spec.query, spec.sortBy, spec.date, apiPage) }
    }.awaitAll()
