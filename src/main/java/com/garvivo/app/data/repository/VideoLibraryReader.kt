/*
 * Read-only view of library state, letting callers query likes, saves, subscriptions, searches and
 * watch positions without changing them.
 */
package com.garvivo.app.data.repository

interface VideoLibraryReader {
    fun isLiked(videoId: String): Boolean
    fun isSavedLater(videoId: String): Boolean
    fun isSubscribed(channelId: String): Boolean
    val recentSearchQueries: List<String>
    val subscribedChannelNames: List<String>
    val recentHistoryAuthors: List<String>
    fun getLastWatchPosition(videoId: String): Long
}
