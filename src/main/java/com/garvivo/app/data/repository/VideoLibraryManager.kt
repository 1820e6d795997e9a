/*
 * Keeps the user's liked, watch-later, history, subscription and search lists in memory as state
 * flows and mirrors each change to private shared preferences as Gson JSON. The constructor loads
 * all five lists once. After that, every mutator builds a new list, publishes it to its flow, then
 * writes it under its key, so reads always come from the flow value. Toggle methods return the new
 * membership state, and cloud merges put remote entries first and deduplicate them. The home feed
 * cache has no flow and is read from and written to preferences directly.
 */
package com.garvivo.app.data.repository

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garvivo.app.data.model.VideoChannel
import com.garvivo.app.data.model.VideoItem

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class VideoLibraryManager(context: Context) : VideoLibraryReader {
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "garvivo_library_prefs",
        Context.MODE_PRIVATE
    )
    private val gson = Gson()

    private val keyLikes = "liked_videos_json"
    private val keyWatchLater = "watch_later_json"
    private val keyHistory = "watch_history_json"
    private val keySubscriptions = "subscriptions_json"
    private val keySearchHistory = "search_history_json"
    private val keyCachedHome = "cached_home_videos_json"

    private val _likedVideos = MutableStateFlow<List<VideoItem>>(emptyList())
    val likedVideos: StateFlow<List<VideoItem>> = _likedVideos.asStateFlow()

    private val _watchLaterVideos = MutableStateFlow<List<VideoItem>>(emptyList())
    val watchLaterVideos: StateFlow<List<VideoItem>> = _watchLaterVideos.asStateFlow()

    private val _historyVideos = MutableStateFlow<List<VideoItem>>(emptyList())
    val historyVideos: StateFlow<List<VideoItem>> = _historyVideos.asStateFlow()

    private val _subscribedChannels = MutableStateFlow<List<VideoChannel>>(emptyList())
    val subscribedChannels: StateFlow<List<VideoChannel>> = _subscribedChannels.asStateFlow()

    private val _recentSearches = MutableStateFlow<List<String>>(emptyList())
    val recentSearches: StateFlow<List<String>> = _recentSearches.asStateFlow()

    /**
     * Loading runs once at construction; a missing key or unreadable JSON yields an empty list
     * instead of failing construction.
     */
    init {
        _likedVideos.value = loadVideoList(keyLikes)
        _watchLaterVideos.value = loadVideoList(keyWatchLater)
        _historyVideos.value = loadVideoList(keyHistory)
        _subscribedChannels.value = loadChannelList(keySubscriptions)
        _recentSearches.value = loadStringList(keySearchHistory)
    }

    /**
     * Membership checks read the current flow value, so they reflect the latest toggle at once,
     * even before the asynchronous preferences write completes.
     */
    override fun isLiked(videoId: String): Boolean = _likedVideos.value.any { it.id == videoId }
    override fun isSavedLater(videoId: String): Boolean = _watchLaterVideos.value.any { it.id == videoId }
    override fun isSubscribed(channelId: String): Boolean =
        _subscribedChannels.value.any { it.id == channelId }

    override val recentSearchQueries: List<String> get() = _recentSearches.value

    override val subscribedChannelNames: List<String> get() =
        _subscribedChannels.value.map { it.name }.filter { it.isNotBlank() }

    /**
     * Authors keep history order, newest first, with blanks and repeats dropped; for example [A,
     * B, A, ""] gives [A, B].
     */
    override val recentHistoryAuthors: List<String> get() =
        _historyVideos.value.map { it.author }.filter { it.isNotBlank() }.distinct()

    /**
     * Returns true when the video was added and false when it was removed. A new like goes to the
     * front with isLiked set on the stored copy, while removal matches by id only, whatever the
     * passed object's other fields hold.
     */
    fun toggleLike(video: VideoItem): Boolean {
        val current = _likedVideos.value
        val index = current.indexOfFirst { it.id == video.id }
        val shouldLike = index < 0
        val updated = if (index >= 0) {
            current.toMutableList().apply { removeAt(index) }
        } else {
            (listOf(video.copy(isLiked = true)) + current)
        }
        _likedVideos.value = updated
        saveJson(keyLikes, updated)
        return shouldLike
    }

    /**
     * Same prepend-or-remove pattern as toggleLike, flagging the stored copy with isSavedLater.
     */
    fun toggleWatchLater(video: VideoItem): Boolean {
        val current = _watchLaterVideos.value
        val index = current.indexOfFirst { it.id == video.id }
        val shouldSave = index < 0
        val updated = if (index >= 0) {
            current.toMutableList().apply { removeAt(index) }
        } else {
            (listOf(video.copy(isSavedLater = true)) + current)
        }
        _watchLaterVideos.value = updated
        saveJson(keyWatchLater, updated)
        return shouldSave
    }

    /**
     * Moves the video to the front and replaces any older entry with the same id. A positive
     * position wins; otherwise the previously saved position is kept, so reopening a half-watched
     * video with 0 does not reset its progress. For example, with 90000 stored and a call with 0,
     * the entry keeps 90000.
     */
    fun recordHistory(video: VideoItem, positionMs: Long = 0L) {
        val current = _historyVideos.value.toMutableList()
        val existing = current.find { it.id == video.id }
        val keepPos = existing?.lastWatchPositionMs ?: 0L
        current.removeAll { it.id == video.id }
        current.add(
            0,
            video.copy(
                lastWatchPositionMs = if (positionMs > 0L) positionMs else keepPos
            )
        )
        // Caps history at 60 entries by dropping the oldest ones at the end.
        val limited = current.take(60)
        _historyVideos.value = limited
        saveJson(keyHistory, limited)
    }

    /**
     * Updates an existing entry in place without reordering it; unknown ids and non-positive
     * positions are ignored and nothing is written.
     */
    fun updateHistoryProgress(videoId: String, positionMs: Long) {
        if (positionMs <= 0L) return
        val current = _historyVideos.value.toMutableList()
        val index = current.indexOfFirst { it.id == videoId }
        if (index >= 0) {
            current[index] = current[index].copy(lastWatchPositionMs = positionMs)
            _historyVideos.value = current
            saveJson(keyHistory, current)
        }
    }

    /**
     * Returns 0 when the video has no history entry.
     */
    override fun getLastWatchPosition(videoId: String): Long =
        _historyVideos.value.find { it.id == videoId }?.lastWatchPositionMs ?: 0L

    /**
     * Blank ids are rejected and reported as not subscribed. Stored channels get an empty video
     * list, so the persisted JSON holds only channel data and not its videos.
     */
    fun toggleSubscription(channel: VideoChannel): Boolean {
        if (channel.id.isBlank()) return false
        val current = _subscribedChannels.value
        val index = current.indexOfFirst { it.id == channel.id }
        val shouldSubscribe = index < 0
        val updated = if (index >= 0) {
            current.toMutableList().apply { removeAt(index) }
        } else {
            (listOf(channel.copy(isSubscribed = true, videos = emptyList())) + current)
        }
        _subscribedChannels.value = updated
        saveJson(keySubscriptions, updated)
        return shouldSubscribe
    }

    /**
     * Trims the query, then removes any case-insensitive duplicate before putting it first, so
     * adding "Cats" after "cats" leaves only "Cats" at the top; at most 15 queries are kept.
     */
    fun addSearchQuery(query: String) {
        val q = query.trim()
        if (q.isBlank()) return
        val updated = _recentSearches.value.toMutableList().apply {
            removeAll { it.equals(q, ignoreCase = true) }
            add(0, q)
        }.take(15)
        _recentSearches.value = updated
        saveJson(keySearchHistory, updated)
    }

    fun removeSearchQuery(query: String) {
        // Removal matches exactly and is case-sensitive, unlike the case-insensitive dedupe in
        // addSearchQuery.
        val updated = _recentSearches.value.toMutableList().apply { removeAll { it == query } }
        _recentSearches.value = updated
        saveJson(keySearchHistory, updated)
    }

    /**
     * Read fresh from preferences on every call rather than held in memory.
     */
    fun getCachedHomeFeed(): List<VideoItem> = loadVideoList(keyCachedHome)

    /**
     * A null or empty cloud list leaves the local list and its stored JSON untouched. For each
     * list, cloud entries come first and distinctBy keeps the first occurrence, so a cloud copy
     * replaces a local item with the same id.
     */
    fun mergeFromCloud(
        cloudLikes: List<VideoItem>?,
        cloudWatchLater: List<VideoItem>?,
        cloudHistory: List<VideoItem>?,
        cloudSubs: List<VideoChannel>?,
        cloudSearches: List<String>?
    ) {
        if (!cloudLikes.isNullOrEmpty()) {
            val merged = (cloudLikes + _likedVideos.value).distinctBy { it.id }
            _likedVideos.value = merged
            saveJson(keyLikes, merged)
        }
        if (!cloudWatchLater.isNullOrEmpty()) {
            val merged = (cloudWatchLater + _watchLaterVideos.value).distinctBy { it.id }
            _watchLaterVideos.value = merged
            saveJson(keyWatchLater, merged)
        }
        if (!cloudHistory.isNullOrEmpty()) {
            // Merged history is capped at 50 entries, below the 60 kept by recordHistory.
            val merged = (cloudHistory + _historyVideos.value).distinctBy { it.id }.take(50)
            _historyVideos.value = merged
            saveJson(keyHistory, merged)
        }
        if (!cloudSubs.isNullOrEmpty()) {
            val merged = (cloudSubs + _subscribedChannels.value).distinctBy { it.id }
            _subscribedChannels.value = merged
            saveJson(keySubscriptions, merged)
        }
        if (!cloudSearches.isNullOrEmpty()) {
            // Searches are merged with exact-string distinct, so entries that differ only in case
            // can both survive.
            val merged = (cloudSearches + _recentSearches.value).distinct().take(15)
            _recentSearches.value = merged
            saveJson(keySearchHistory, merged)
        }
    }

    /**
     * An empty feed is not saved, so the previous cache survives; at most 40 videos are stored.
     */
    fun saveCachedHomeFeed(videos: List<VideoItem>) {
        if (videos.isNotEmpty()) {
            saveJson(keyCachedHome, videos.take(40))
        }
    }

    /**
     * Returns an empty list on a missing key, a JSON null or any parse exception.
     */
    private fun loadVideoList(key: String): List<VideoItem> {
        val json = prefs.getString(key, null) ?: return emptyList()
        return try {
            // The TypeToken keeps the generic element type, so Gson builds VideoItem objects
            // instead of generic maps.
            val type = object : TypeToken<List<VideoItem>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun loadChannelList(key: String): List<VideoChannel> {
        val json = prefs.getString(key, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<VideoChannel>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun loadStringList(key: String): List<String> {
        val json = prefs.getString(key, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<String>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously, so
     * callers do not block on storage.
     */
    private fun saveJson(key: String, value: Any) {
        prefs.edit().putString(key, gson.toJson(value)).apply()
    }
}
