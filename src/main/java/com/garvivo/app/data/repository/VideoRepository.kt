/*
 * Builds the app's video lists for home, trending, category, Shorts, search, details, channels and
 * subscriptions from the video API, and stamps each item with the user's library state before
 * returning it. Feed methods choose queries from fixed topic pools and personal history using
 * atomic rotation counters. They run several searches in parallel as buckets, merge them column by
 * column with a random shuffle, drop duplicate ids, and move unseen items to the front through
 * prioritizeUnseen, which records shown ids in bounded sets guarded by one lock. Stream and
 * Spanish audio URLs found in detail responses are kept in concurrent maps, so later detail and
 * list calls can fill in URLs a response lacks. The safe* helpers turn failures and timeouts into
 * empty lists, so most feeds return success even when the network fails.
 */
package com.garvivo.app.data.repository

import com.garvivo.app.data.api.InvidiousVideoApi
import com.garvivo.app.data.api.RetrofitClient
import com.garvivo.app.data.model.VideoCategory
import com.garvivo.app.data.model.VideoChannel
import com.garvivo.app.data.model.VideoComment
import com.garvivo.app.data.model.VideoDetailsResult
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.data.model.formatCountEs
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * By default seedBias is the current epoch second modulo 997, so each instance starts its rotation
 * counters at a different point. For example, at second 12345 the bias is 381, the home counter
 * starts at 381, and the Shorts counter starts at positiveMod(381*3+7, 10000) = 1150.
 */
class VideoRepository(
    private val libraryManager: VideoLibraryReader,
    internal val api: InvidiousVideoApi = RetrofitClient.videoApi,
    seedBias: Int = (System.currentTimeMillis() / 1000L % 997L).toInt(),
) {
    /**
     * The query, sortBy and date values go straight to api.search. maxPage is read only by
     * fetchDynamicHomeBuckets, where it bounds which result page is requested for a pool topic;
     * getFeedPage and the Shorts feed ignore it.
     */
    internal data class FeedQuerySpec(
        val query: String,
        val sortBy: String? = null,
        val date: String? = null,
        /** Highest API page the query is paged to. */
        val maxPage: Int = 2,
    )

    // Anti-repetition memory for the session: we remember what you already saw so that there is
    // always something "new" when you pull to refresh.
    internal val homeFeedRotation = AtomicInteger(positiveMod(seedBias, 10_000))
    /**
     * This counter is separate from homeFeedRotation, so Shorts refreshes and home refreshes do
     * not shift each other's topic choices.
     */
    private val shortsFeedRotation = AtomicInteger(positiveMod(seedBias * 3 + 7, 10_000))
    /**
     * One lock guards both seen-id sets, because LinkedHashSet is not thread-safe and feed calls
     * can run at the same time on the IO dispatcher.
     */
    private val seenLock = Any()
    /**
     * Insertion order matters here: prioritizeUnseen trims from the iterator's front, so the ids
     * recorded earliest are forgotten first.
     */
    private val recentlyShownHomeIds = LinkedHashSet<String>()
    private val recentlyShownShortIds = LinkedHashSet<String>()
    /**
     * Maps a video id to its Spanish audio URL. It is filled by prewarmVideos and getVideoDetails
     * and read by applyLibraryFlags, and nothing in this class removes entries.
     */
    private val spanishAudioCache = ConcurrentHashMap<String, String>()
    internal val streamCache = ConcurrentHashMap<String, Pair<String, String>>() // Video ID -> (Video URL, Audio URL)
    /**
     * The SupervisorJob keeps one failed prewarm child from cancelling the others. IO suits the
     * blocking API calls made here.
     */
    private val prewarmScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Region codes passed to getTrending. The trending feed always fetches the first entry in
     * addition to a rotated one.
     */
    private val trendingRegions = listOf(
        "CO", "MX", "ES", "AR",
    )

    // Large pool of topic queries for the home feed.
    internal val homeTopicPool = listOf(
        FeedQuerySpec("entretenimiento español", sortBy = "views", date = "week", maxPage = 2),
        FeedQuerySpec("colombia hoy noticias entretenimiento", sortBy = "views", date = "week", maxPage = 2),
        FeedQuerySpec("curiosidades ciencia documental español", date = "month", maxPage = 3),
        FeedQuerySpec("fútbol resumen goles hoy", date = "week", maxPage = 2),
        FeedQuerySpec("podcasts entrevistas español", sortBy = "views", date = "month", maxPage = 2),
        FeedQuerySpec("humor comedia stand up español", date = "month", maxPage = 3),
        FeedQuerySpec("tecnología inteligencia artificial español", sortBy = "views", date = "week", maxPage = 2),
        FeedQuerySpec("videojuegos gaming español", sortBy = "views", date = "week", maxPage = 2),
        FeedQuerySpec("música latina estrenos videos oficiales", sortBy = "views", date = "week", maxPage = 2),
        FeedQuerySpec("cine estrenos películas resumen español", sortBy = "views", date = "week", maxPage = 2),
        FeedQuerySpec("viajes lugares increíbles español", date = "month", maxPage = 2),
        FeedQuerySpec("historia misterios sin resolver español", date = "month", maxPage = 3),
        FeedQuerySpec("deportes motor fútbol latino", date = "week", maxPage = 2),
        FeedQuerySpec("recetas gastronomía fácil español", date = "month", maxPage = 2),
        FeedQuerySpec("tendencias hoy latinoamérica", sortBy = "views", date = "today", maxPage = 1),
        FeedQuerySpec("actualidad mundo ciencia hoy español", date = "week", maxPage = 2),
    )

    // Large pool of Shorts-based searches.
    internal val shortsTopicPool = listOf(
        "#shorts humor español",
        "#shorts curiosidades increíbles",
        "#shorts colombia viral",
        "#shorts fútbol goles",
        "#shorts ciencia datos",
        "#shorts películas escenas",
        "#shorts gaming clips español",
        "#shorts comedia risa",
        "#shorts tecnología trucos",
        "#shorts historia misterio",
        "#shorts música latina",
        "#shorts animales graciosos",
        "#shorts comida recetas fáciles",
        "#shorts magia ilusiones",
        "#shorts autos adrenalina",
        "#shorts datos que no sabías",
    )

    fun getCachedSpanishAudio(videoId: String): String? {
        return spanishAudioCache[videoId]
    }

    fun getCachedStreams(videoId: String): Pair<String, String>? {
        return streamCache[videoId]
    }

    /**
     * The blank guard keeps empty strings out of the cache, so a lookup returns either a usable
     * URL or null.
     */
    fun cacheSpanishAudio(videoId: String, url: String) {
        if (videoId.isBlank() || url.isBlank()) return
        spanishAudioCache[videoId] = url
    }

    /**
     * Both URLs are required because the cache stores them as a pair; a video with only one known
     * stream is not cached.
     */
    fun cacheStreams(videoId: String, videoUrl: String, audioUrl: String) {
        if (videoId.isBlank() || videoUrl.isBlank() || audioUrl.isBlank()) return
        streamCache[videoId] = Pair(videoUrl, audioUrl)
    }

    /**
     * take(4) runs before the filter, so only the first four list positions are considered. If all
     * four are already cached, nothing is prewarmed even when later items are not.
     */
    fun prewarmVideos(videos: List<VideoItem>) {
        val toPrewarm = videos
            .take(4)
            .filter { video -> streamCache[video.id] == null && video.id.isNotBlank() }
        if (toPrewarm.isEmpty()) return

        // Resolves the stream URLs of the first items in the background.
        prewarmScope.launch {
            // Videos are resolved one after another inside a single coroutine. runCatching makes a
            // failed request skip only that video and keeps the loop going.
            toPrewarm.forEach { video ->
                runCatching {
                    // The early return skips a video when the response body is null or its mapping
                    // to VideoItem yields null.
                    val details = api.getVideoDetails(video.id).body()?.toVideoItem() ?: return@runCatching
                    details.spanishAudioUrl?.let { cacheSpanishAudio(video.id, it) }
                    val videoUrl = details.directVideoUrl
                    val audioUrl = details.directAudioUrl
                    if (videoUrl != null && audioUrl != null) cacheStreams(video.id, videoUrl, audioUrl)
                }
            }
        }
    }

    /**
     * Picks a bucket strategy from the category, mixes the buckets, tops up thin results with one
     * extra search, then reorders for freshness. Any exception thrown along the way becomes
     * Result.failure.
     */
    suspend fun getFeedForCategory(category: VideoCategory): Result<List<VideoItem>> {
        return withContext(Dispatchers.IO) {
            try {
                // getAndIncrement gives every call its own rot value, so back-to-back refreshes
                // pick different topics, regions and sort options.
                val rot = homeFeedRotation.getAndIncrement()
                val buckets: List<List<VideoItem>> = when {
                    category.isTrending -> fetchDynamicTrendingBuckets(rot)
                    category.isPopular -> fetchDynamicHomeBuckets(rot)
                    else -> fetchDynamicCategoryBuckets(category, rot)
                }

                // Passing rot as the seed ties the shuffle to this refresh. nanoTime is also mixed
                // in inside interleaveAndJitter, so the order is not reproducible.
                val interleaved = interleaveAndJitter(buckets, seed = rot)
                var mixed = interleaved.distinctBy { it.id }
                // Wider safety net: on low supply, pull more items and filter out the short ones.
                if (mixed.size < 6) {
                    val q = if (category.query.isNotBlank()) category.query else "entretenimiento español"
                    // Popular uses a 45-second minimum so the fallback does not fill the home feed
                    // with very short clips; other categories accept anything over 15 seconds.
                    val minLen = if (category.isPopular) 45 else 15
                    val fallbackResult = safeSearchVideos(query = q, page = 1, minDurationSec = minLen)
                    mixed = (mixed + fallbackResult).distinctBy { it.id }
                }

                // The top 26 items returned are recorded as seen in the home set, which keeps at
                // most 140 ids.
                val final = prioritizeUnseen(
                    source = mixed,
                    seenPool = recentlyShownHomeIds,
                    maxRemembered = 140,
                    rememberTopCount = 26,
                ).map { applyLibraryFlags(it) }
                // Prewarming is launched in prewarmScope and returns at once, so the result does
                // not wait for stream resolution.
                prewarmVideos(final)
                Result.success(final)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * Serves paged loading. There is no try block here because fetchPagedSpec searches through
     * safeSearchVideos, so failures arrive as a successful empty list.
     */
    suspend fun getFeedPage(category: VideoCategory, page: Int): Result<List<VideoItem>> {
        return withContext(Dispatchers.IO) {
            val rot = homeFeedRotation.getAndIncrement()
            // Only the Popular category uses history-based queries, offset by page so consecutive
            // pages can pick different interests.
            val personalized = if (category.isPopular) pickPersonalizedQuery(rot + page) else null
            val spec = when {
                // Even pages use the personal query with no sort or date filter. Otherwise Popular
                // and Trending pick from the pool; for example, rot 381 with page 3 gives index
                // (384 mod 16) = 0, the first topic. Other categories search their own query, with
                // a default when it is blank.
                personalized != null && page % 2 == 0 -> FeedQuerySpec(personalized)
                category.isPopular || category.isTrending ->
                    homeTopicPool[positiveMod(rot + page, homeTopicPool.size)]
                else -> FeedQuerySpec(category.query.ifBlank { "entretenimiento español" })
            }
            // The UI page number is sent as the API page unchanged, with a 20-second minimum
            // duration.
            fetchPagedSpec(spec, apiPage = page, minDurationSec = 20, rot = rot)
        }
    }

    /**
     * Three Shorts searches run in parallel, each with its own topic, sort, date and API page
     * derived from rot. A second round runs if the unique results are too few.
     */
    suspend fun getShortsFeed(page: Int = 1): Result<List<VideoItem>> {
        return withContext(Dispatchers.IO) {
            try {
                val rot = shortsFeedRotation.getAndIncrement()
                // The first recent search of 3 to 32 characters without '#' can seed one of the
                // three queries. Hashtag searches are skipped because "#shorts" is appended.
                val historySeedTopic = libraryManager.recentSearchQueries
                    .firstOrNull { it.length in 3..32 && '#' !in it }
                val dateOptions = listOf<String?>(null, "month", "week")
                val sortByOptions = listOf<String?>("views", null, "relevance")

                // Worked example for rot 1150 and page 1: topic indexes are 5750, 5753 and 5756
                // mod 16, giving 6, 9 and 12. Slot 0 then gets sortBy sortByOptions[1] = null and
                // date dateOptions[1151 mod 3 = 2] = "week".
                val queryJobs = (0..2).map { idx ->
                    val topicIdx = positiveMod(rot * 5 + idx * 3 + (page - 1) * 2, shortsTopicPool.size)
                    // Only the third slot is replaced by the history topic, and only when rot+page
                    // is even, so personal searches appear on about half of the refreshes.
                    val q = if (idx == 2 && historySeedTopic != null && ((rot + page) % 2 == 0)) {
                        "$historySeedTopic #shorts"
                    } else {
                        shortsTopicPool[topicIdx]
                    }
                    // On the first page each slot starts at API page 1, 2 or 3 to vary results;
                    // for rot 1150, slot 0 gets 1 + (1150 mod 3) = 2. Later pages request page or
                    // page+1.
                    val apiPage = if (page <= 1) 1 + positiveMod(rot + idx, 3) else page + positiveMod(rot + idx, 2)
                    FeedQuerySpec(
                        query = q,
                        sortBy = sortByOptions[positiveMod(rot + idx, sortByOptions.size)],
                        date = dateOptions[positiveMod(rot + idx + page, dateOptions.size)],
                        maxPage = 3,
                    ) to apiPage
                }

                // coroutineScope waits for all three searches. safeSearchShorts returns an empty
                // list instead of throwing, so one failed topic does not drop the others.
                val results = coroutineScope {
                    queryJobs.map { (spec, apiPage) ->
                        async {
                            safeSearchShorts(query = spec.query, sortBy = spec.sortBy, date = spec.date, page = apiPage)
                        }
                    }.awaitAll()
                }

                val mixed = interleaveAndJitter(results.toMutableList(), seed = rot).distinctBy { it.id }

                // Fewer than 12 unique Shorts triggers two more pool topics at offsets 4 and 9
                // from rot. Their mix is appended after the first round and deduplicated again.
                val final = if (mixed.size < 12) {
                    val fallbackBuckets = coroutineScope {
                        listOf(
                            positiveMod(rot + 4, shortsTopicPool.size),
                            positiveMod(rot + 9, shortsTopicPool.size),
                        ).map { idx ->
                            async {
                                safeSearchShorts(query = shortsTopicPool[idx], page = 1 + (rot % 3))
                            }
                        }.awaitAll()
                    }
                    (mixed + interleaveAndJitter(fallbackBuckets, seed = rot + 1)).distinctBy { it.id }
                } else {
                    mixed
                }

                // The top 22 items are recorded in the Shorts seen set, which holds up to 180 ids,
                // separately from home.
                Result.success(
                    prioritizeUnseen(final, recentlyShownShortIds, 180, rememberTopCount = 22).map { applyLibraryFlags(it) },
                )
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    // ── Feeds ──────────────────────────────────────────────────────────────────

    private suspend fun fetchDynamicHomeBuckets(rot: Int): List<List<VideoItem>> = coroutineScope {
        // The pool index steps by 3 per refresh. For rot 381 it is 1143 mod 16 = 7, the gaming
        // topic, and the page becomes (381/16 = 23) mod maxPage 2, plus 1, which is 2. The page is
        // computed from the pool topic even when an interest replaces it below.
        var topicSpec = homeTopicPool[positiveMod(rot * 3, homeTopicPool.size)]
        // Rotates through the pages the topic allows.
        val topicPage = positiveMod(rot / homeTopicPool.size, topicSpec.maxPage) + 1
        // Cycles through the regions by rot; rot 381 picks index 1.
        val region = trendingRegions[positiveMod(rot, trendingRegions.size)]

        // Seed with personal interests: search history + subscribed channels + watch history.
        val interestPool = (
            libraryManager.recentSearchQueries
                .filter { it.length in 3..32 && '#' !in it } +
            libraryManager.subscribedChannelNames
                .filter { it.length in 2..32 } +
            libraryManager.recentHistoryAuthors
                .filter { it.length in 2..32 }
            ).distinct()
        // On even rot values the pool topic is replaced by a personal interest, stepping through
        // the pool at half speed (rot/2). Odd values keep the pool topic, so the two alternate.
        if (interestPool.isNotEmpty() && rot % 2 == 0) {
            // A personal interest searches without sort or date filters, and its maxPage of 1 is
            // not read later.
            topicSpec = FeedQuerySpec(interestPool[positiveMod(rot / 2, interestPool.size)], maxPage = 1)
        }

        // The trending bucket and the topic bucket are fetched in parallel. Their order matters
        // little, because interleaveAndJitter shuffles each column.
        listOf(
            async { safeTrending(region, minDurationSec = 20) },
            async {
                safeSearchVideos(
                    query = topicSpec.query,
                    sortBy = topicSpec.sortBy,
                    date = topicSpec.date,
                    page = topicPage,
                )
            },
        ).awaitAll()
    }

    /**
     * Always fetches the first region plus a rotated one. When rot+1 is a multiple of four both
     * calls hit the same region, and getFeedForCategory's distinctBy removes the repeats.
     */
    private suspend fun fetchDynamicTrendingBuckets(rot: Int): List<List<VideoItem>> = coroutineScope {
        val region = trendingRegions[positiveMod(rot + 1, trendingRegions.size)]
        val specs = listOf(
            FeedQuerySpec("tendencias hoy colombia", sortBy = "views", date = "today"),
            FeedQuerySpec("videos virales hoy español", sortBy = "views", date = "week"),
            FeedQuerySpec("lo más visto latinoamérica hoy", sortBy = "views", date = "today"),
        )
        // Cycles through the three trending searches, one per refresh.
        val spec = specs[positiveMod(rot, specs.size)]

        listOf(
            async { safeTrending(trendingRegions.first(), minDurationSec = 20) },
            async { safeTrending(region, minDurationSec = 20) },
            async { safeSearchVideos(query = spec.query, sortBy = spec.sortBy, date = spec.date) },
        ).awaitAll()
    }

    /**
     * Both buckets search the category query. filteredBucket uses a sort/date pair chosen by the
     * same index, which yields (null, week), (views, month) or (relevance, null). nextPageBucket
     * requests the next page with no filters, so the two buckets cover adjacent pages.
     */
    private suspend fun fetchDynamicCategoryBuckets(category: VideoCategory, rot: Int): List<List<VideoItem>> = coroutineScope {
        val dates = listOf("week", "month", null)
        val sortOptions = listOf(null, "views", "relevance")
        // One refresh in three starts at page 2 instead of 1, shifting both buckets forward.
        val startPage = if (rot % 3 == 2) 2 else 1
        val filteredBucket = async { safeSearchVideos(query = category.query, sortBy = sortOptions[positiveMod(rot, sortOptions.size)], date = dates[positiveMod(rot, dates.size)], page = startPage) }
        val nextPageBucket = async { safeSearchVideos(query = category.query, page = startPage + 1) }
        listOf(filteredBucket.await(), nextPageBucket.await())
    }

    /**
     * Used only by getFeedPage. It always returns success, since the search helper never throws
     * for network errors.
     */
    internal suspend fun fetchPagedSpec(
        spec: FeedQuerySpec,
        apiPage: Int,
        minDurationSec: Int,
        rot: Int,
    ): Result<List<VideoItem>> {
        val pageItems = safeSearchVideos(
            query = spec.query,
            sortBy = spec.sortBy,
            date = spec.date,
            page = apiPage,
            minDurationSec = minDurationSec,
        )
        // With a single group, every column holds one item and is never shuffled, so this keeps
        // the API order unchanged.
        val mixed = interleaveAndJitter(listOf(pageItems), seed = rot)
        // Paged loads record only their top 15 ids, but they share the home seen set with
        // getFeedForCategory.
        val sessioned = prioritizeUnseen(
            source = mixed,
            seenPool = recentlyShownHomeIds,
            maxRemembered = 140,
            rememberTopCount = 15,
        ).map { applyLibraryFlags(it) }
        return Result.success(sessioned)
    }

    /**
     * An 8-second timeout, any thrown error, a non-2xx response, or a null body all produce an
     * empty list. Items must run longer than minDurationSec (strictly greater), unless they are
     * live with a non-blank title.
     */
    internal suspend fun safeTrending(region: String, minDurationSec: Int): List<VideoItem> {
        return withTimeoutOrNull(8_000L) {
            runCatching { api.getTrending(region) }.getOrNull()
                ?.takeIf { it.isSuccessful }
                ?.body()
                ?.mapNotNull { it.toVideoItem() }
                ?.filter { it.durationSeconds > minDurationSec || (it.liveNow && it.title.isNotBlank()) }
                ?: emptyList()
        } ?: emptyList()
    }

    /**
     * This follows the same empty-on-failure rules as safeTrending, with an 8.5-second timeout.
     * For example, a 20-second video is dropped under the default minimum of 20.
     */
    internal suspend fun safeSearchVideos(
        query: String,
        sortBy: String? = null,
        date: String? = null,
        page: Int = 1,
        minDurationSec: Int = 20,
    ): List<VideoItem> {
        return withTimeoutOrNull(8_500L) {
            runCatching {
                api.search(query = query, type = "video", sortBy = sortBy, date = date, page = page)
            }.getOrNull()
                ?.takeIf { it.isSuccessful }
                ?.body()
                ?.mapNotNull { it.toVideoItem() }
                ?.filter { it.durationSeconds > minDurationSec || (it.liveNow && it.title.isNotBlank()) }
                ?: emptyList()
        } ?: emptyList()
    }

    /**
     * The API is asked for short videos, and results are then kept only when the duration is 5 to
     * 95 seconds inclusive and the video is not live.
     */
    internal suspend fun safeSearchShorts(
        query: String,
        sortBy: String? = null,
        date: String? = null,
        page: Int = 1,
    ): List<VideoItem> {
        return withTimeoutOrNull(8_500L) {
            runCatching {
                api.search(query = query, type = "video", sortBy = sortBy, date = date, duration = "short", page = page)
            }.getOrNull()
                ?.takeIf { it.isSuccessful }
                ?.body()
                ?.mapNotNull { it.toVideoItem() }
                ?.filter { it.durationSeconds in 5..95 && !it.liveNow }
                ?: emptyList()
        } ?: emptyList()
    }

    /**
     * Collects up to 10 candidates: 4 searches, 3 channel names and 3 history authors. Each is
     * trimmed, only those of at least 3 characters are kept, and duplicates are removed. A null
     * result means there is no history to personalize with.
     */
    private fun pickPersonalizedQuery(rot: Int): String? {
        val candidates = buildList {
            addAll(libraryManager.recentSearchQueries.take(4))
            addAll(libraryManager.subscribedChannelNames.take(3))
            addAll(libraryManager.recentHistoryAuthors.take(3))
        }
            .map { it.trim() }
            .filter { it.length >= 3 }
            .distinct()
        if (candidates.isEmpty()) return null
        return candidates[positiveMod(rot, candidates.size)]
    }

    // ── Search ─────────────────────────────────────────────────────────────────

    suspend fun searchVideos(query: String, page: Int = 1): Result<List<VideoItem>> {
        // With minDurationSec 0, any item longer than zero seconds or live with a title passes.
        // Failures still yield a successful empty list.
        return withContext(Dispatchers.IO) {
            Result.success(
                safeSearchVideos(query = query, page = page, minDurationSec = 0).map { applyLibraryFlags(it) },
            )
        }
    }

    /**
     * Suggestions come only from local search history, matched by case-insensitive prefix. A blank
     * or whitespace-only query returns no suggestions.
     */
    suspend fun getSearchSuggestions(query: String): List<String> {
        return withContext(Dispatchers.IO) {
            val needle = query.trim()
            if (needle.isEmpty()) {
                emptyList()
            } else {
                libraryManager.recentSearchQueries
                    .filter { it.startsWith(needle, ignoreCase = true) }
                    .distinct()
            }
        }
    }

    // ── Video details ──────────────────────────────────────────────────────────

    suspend fun getVideoDetails(fallbackVideo: VideoItem): VideoDetailsResult {
        // Returns a usable result in every case. A failed or empty response, or any exception,
        // yields the given video with library flags and no recommendations.
        return withContext(Dispatchers.IO) {
            try {
                val response = api.getVideoDetails(fallbackVideo.id)
                if (!response.isSuccessful || response.body() == null) {
                    return@withContext VideoDetailsResult(
                        video = applyLibraryFlags(fallbackVideo),
                        recommendedVideos = emptyList(),
                    )
                }

                val raw = response.body()!!
                val video = raw.toVideoItem()

                // The cache is written before it is read below, so the fields use this response's
                // URLs when present and earlier prewarmed values otherwise.
                video?.spanishAudioUrl?.let { spanishAudioCache[fallbackVideo.id] = it }
                // Streams are cached only when the response has both the video and the audio URL.
                video?.directVideoUrl?.let { v -> video.directAudioUrl?.let { a -> cacheStreams(fallbackVideo.id, v, a) } }

                // These reads can return values stored by prewarmVideos when this response lacks
                // them.
                val audioUrl = getCachedSpanishAudio(fallbackVideo.id)
                val directPair = getCachedStreams(fallbackVideo.id)

                // If the response cannot be mapped, the caller's video is kept and its missing
                // URLs are filled from the cache.
                val enriched = if (video != null) {
                    video.copy(
                        isLiked = libraryManager.isLiked(video.id),
                        isSavedLater = libraryManager.isSavedLater(video.id),
                        spanishAudioUrl = video.spanishAudioUrl ?: audioUrl,
                        directVideoUrl = video.directVideoUrl ?: directPair?.first,
                        directAudioUrl = video.directAudioUrl ?: directPair?.second,
                    )
                } else {
                    applyLibraryFlags(fallbackVideo).copy(
                        spanishAudioUrl = fallbackVideo.spanishAudioUrl ?: audioUrl,
                        directVideoUrl = fallbackVideo.directVideoUrl ?: directPair?.first,
                        directAudioUrl = fallbackVideo.directAudioUrl ?: directPair?.second,
                    )
                }

                // Recommendations exclude the current video and clips of 10 seconds or less, with
                // duplicates removed.
                val directRecommended = raw.recommendedVideos.orEmpty()
                    .mapNotNull { it.toVideoItem() }
                    .filter { it.id != fallbackVideo.id && it.durationSeconds > 10 }
                    .distinctBy { it.id }
                    .map { applyLibraryFlags(it) }

                if (directRecommended.isNotEmpty()) {
                    return@withContext VideoDetailsResult(
                        video = enriched,
                        recommendedVideos = directRecommended,
                    )
                }

                // If the response recommends nothing usable, a search for the author's name plus
                // "videos" supplies the list. That path keeps only items over 15 seconds and does
                // not remove duplicates.
                val fallbackRecommended = runCatching {
                    api.search(query = "${enriched.author} videos", type = "video")
                }.getOrNull()?.body().orEmpty()
                    .mapNotNull { it.toVideoItem() }
                    .filter { it.id != fallbackVideo.id && it.durationSeconds > 15 }
                    .map { applyLibraryFlags(it) }

                VideoDetailsResult(
                    video = enriched,
                    recommendedVideos = fallbackRecommended,
                )
            } catch (_: Exception) {
                VideoDetailsResult(
                    video = applyLibraryFlags(fallbackVideo),
                    recommendedVideos = emptyList(),
                )
            }
        }
    }

    /**
     * Later recommendation pages come from the same author search as the details fallback, paged,
     * excluding the current video.
     */
    suspend fun getMoreRecommendedVideos(video: VideoItem, page: Int): List<VideoItem> {
        return withContext(Dispatchers.IO) {
            safeSearchVideos(query = "${video.author} videos", page = page)
                .filter { it.id != video.id }
                .map { applyLibraryFlags(it) }
        }
    }

    /**
     * Each comment's list position is passed to toComment. A non-2xx response, a missing body or
     * an exception gives an empty list.
     */
    suspend fun getComments(videoId: String): List<VideoComment> {
        return withContext(Dispatchers.IO) {
            try {
                val response = api.getComments(videoId)
                if (!response.isSuccessful) return@withContext emptyList()
                response.body()?.comments
                    ?.mapIndexedNotNull { index, dto -> dto.toComment(index) }
                    ?: emptyList()
            } catch (_: Exception) {
                emptyList()
            }
        }
    }

    // ── Channels ───────────────────────────────────────────────────────────────

    suspend fun getChannelDetails(
        channelId: String,
        fallbackName: String = "",
        fallbackAvatar: String = "",
    ): VideoChannel {
        // fromApi becomes null on a failed response, a missing body or any exception, and the code
        // below then builds a channel from the fallback values.
        return withContext(Dispatchers.IO) {
            val fromApi = runCatching {
                val response = api.getChannelDetails(channelId)
                // Protocol-relative URLs starting with "//" get an https: prefix, and
                // root-relative ones starting with "/" are prefixed with the Invidious origin.
                if (!response.isSuccessful || response.body() == null) return@runCatching null

                // Banner: the first non-blank banner URL.
                val bannerUrl = response.body()!!.authorBanners
                    ?.firstOrNull { !it.url.isNullOrBlank() }
                    ?.url.orEmpty()
                    .let { if (it.startsWith("//")) "https:$it" else if (it.startsWith("/")) "${RetrofitClient.invidiousOrigin}$it" else it }

                // Avatar: the last non-blank thumbnail, else the fallback.
                val avatar = (
                    response.body()!!.authorThumbnails
                        ?.lastOrNull { !it.url.isNullOrBlank() }
                        ?.url
                        ?: fallbackAvatar
                    )
                    .let { if (it.startsWith("//")) "https:$it" else if (it.startsWith("/")) "${RetrofitClient.invidiousOrigin}$it" else it }

                // Videos: from "latestVideos" first, and if that's empty,
                // from the dedicated channel videos endpoint.
                val videos = (response.body()!!.latestVideos.orEmpty())
                    .mapNotNull { it.toVideoItem() }
                    .filter { it.durationSeconds > 10 }
                    .map { applyLibraryFlags(it) }
                    .ifEmpty {
                        // The channel videos endpoint is called only when latestVideos yields
                        // nothing after the 10-second filter; its own failures also give an empty
                        // list.
                        runCatching {
                            val channelVideosResponse = api.getChannelVideos(channelId)
                            if (channelVideosResponse.isSuccessful) {
                                channelVideosResponse.body()?.videos.orEmpty()
                                    .mapNotNull { it.toVideoItem() }
                                    .filter { it.durationSeconds > 10 }
                                    .map { applyLibraryFlags(it) }
                            } else emptyList()
                        }.getOrDefault(emptyList())
                    }

                // API values win over the arguments. The channel id falls back to the requested
                // id, and the name falls back to fallbackName, then a default. Subscription state
                // is always looked up by the requested id.
                VideoChannel(
                    id = response.body()!!.authorId ?: channelId,
                    name = response.body()!!.author ?: fallbackName.ifBlank { "Canal" },
                    avatarUrl = avatar,
                    bannerUrl = bannerUrl,
                    subscriberCountText = response.body()!!.subCount?.let { "${formatCountEs(it)} suscriptores" }.orEmpty(),
                    description = response.body()!!.description.orEmpty(),
                    isSubscribed = libraryManager.isSubscribed(channelId),
                    videos = videos,
                )
            }.getOrNull()

            // Returning early here skips the fallback search when the API answered.
            if (fromApi != null) return@withContext fromApi

            // Without a name there is nothing to search for, so the fallback channel has no
            // videos.
            val fallbackVideos = if (fallbackName.isBlank()) {
                emptyList()
            } else {
                runCatching {
                    api.search(query = fallbackName, type = "video")
                }.getOrNull()?.body().orEmpty()
                    .mapNotNull { it.toVideoItem() }
                    .filter { it.durationSeconds > 10 }
                    .map { applyLibraryFlags(it) }
            }

            // This fallback channel has only an id, a name, an avatar, the subscription flag and
            // the searched videos; the other fields keep their defaults.
            VideoChannel(
                id = channelId,
                name = fallbackName.ifBlank { "Canal de YouTube" },
                avatarUrl = fallbackAvatar,
                isSubscribed = libraryManager.isSubscribed(channelId),
                videos = fallbackVideos,
            )
        }
    }

    // ── Subscriptions feed ─────────────────────────────────────────────────────

    suspend fun getSubscriptionsFeed(subscribedChannels: List<VideoChannel>): List<VideoItem> {
        // Fetches each channel's videos in parallel. A channel whose request throws or returns no
        // body contributes nothing, and unlike the other lists there is no duration filter. The
        // output keeps channel order, then API order, with later duplicates removed.
        return withContext(Dispatchers.IO) {
            subscribedChannels.map { channel ->
                async {
                    runCatching { api.getChannelVideos(channel.id) }.getOrNull()
                        ?.body()?.videos.orEmpty()
                        .mapNotNull { it.toVideoItem() }
                }
            }.awaitAll()
                .flatten()
                .distinctBy { it.id }
                .map { applyLibraryFlags(it) }
        }
    }

    // ── Internals ──────────────────────────────────────────────────────────────

    internal fun applyLibraryFlags(video: VideoItem) = video.copy(
        isLiked = libraryManager.isLiked(video.id),
        isSavedLater = libraryManager.isSavedLater(video.id),
        lastWatchPositionMs = libraryManager.getLastWatchPosition(video.id),
        spanishAudioUrl = video.spanishAudioUrl ?: getCachedSpanishAudio(video.id),
    )

    /**
     * Merges ranked lists column by column so that the top items of every bucket come first. For
     * example, [A1,A2,A3] and [B1] give a shuffled {A1,B1}, then A2, then A3. Empty groups are
     * dropped first.
     */
    private fun interleaveAndJitter(groups: List<List<VideoItem>>, seed: Int): List<VideoItem> {
        val nonEmptyGroups = groups.filter { it.isNotEmpty() }
        if (nonEmptyGroups.isEmpty()) return emptyList()

        // Mixing in nanoTime means the same seed gives a different order on each call.
        val rng = Random(seed * 31L + System.nanoTime())
        val maxLen = nonEmptyGroups.maxOf { it.size }
        val out = mutableListOf<VideoItem>()
        for (col in 0 until maxLen) {
            val slot = nonEmptyGroups.mapNotNull { it.getOrNull(col) }.toMutableList()
            // Only columns with more than one item are shuffled; single items keep their place.
            if (slot.size > 1) slot.shuffle(rng)
            out.addAll(slot)
        }
        return out
    }

    /**
     * Splits the items into unseen and seen, caps repeats, then records the top ids. For example,
     * 14 fresh and 16 seen gives 14 + 6 = 20 items, and the other 10 seen items are dropped.
     * Re-adding an id already present does not move it in a LinkedHashSet, so eviction follows
     * first-seen order.
     */
    private fun prioritizeUnseen(
        source: List<VideoItem>,
        seenPool: LinkedHashSet<String>,
        maxRemembered: Int,
        rememberTopCount: Int,
    ): List<VideoItem> {
        if (source.isEmpty()) return emptyList()
        synchronized(seenLock) {
            val (fresh, alreadySeen) = source.partition { video -> video.id !in seenPool }
            // If we have enough fresh content, only a few items already seen follow behind.
            val ordered = if (fresh.size >= 12) {
                fresh + alreadySeen.take(6)
            } else {
                // On low supply, the fresh ones first, then all the repeats (avoids a blank feed).
                fresh + alreadySeen
            }
            val topSlice = ordered.take(rememberTopCount)
            topSlice.forEach { seenPool.add(it.id) }
            // Removes the oldest ids until the set is back within maxRemembered.
            while (seenPool.size > maxRemembered) {
                val it = seenPool.iterator()
                if (!it.hasNext()) break
                it.next()
                it.remove()
            }
            return ordered
        }
    }

    /**
     * Keeps indexes in range for negative inputs. For example, -7 with size 4 gives (-3 + 4) mod 4
     * = 1. A size of zero or less returns 0.
     */
    internal fun positiveMod(value: Int, size: Int): Int {
        if (size <= 0) return 0
        return ((value % size) + size) % size
    }
}
