/*
 * Keeps the video library in step with a remote sync endpoint. Whenever the auth state flow
 * reports an authenticated session, it pulls the server copy, gives the lists found there to the
 * library manager to merge, then posts the merged local state back. Callers can force that round
 * trip with syncNow, or schedule a push alone with triggerDebouncedSync. All network work runs on
 * one IO scope, and isSyncing stops a second pull-and-merge from overlapping one in progress.
 */
package com.garvivo.app.data.repository

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.garvivo.app.auth.TitoAuthState
import com.garvivo.app.auth.TitoSubscriptionManager
import com.garvivo.app.data.model.VideoChannel
import com.garvivo.app.data.model.VideoItem

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class VideoCloudSyncManager(
    private val context: Context,
    private val subscriptionManager: TitoSubscriptionManager,
    private val libraryManager: VideoLibraryManager
) {
    /**
     * The SupervisorJob means a failing child coroutine does not cancel the auth collector or
     * later pushes launched here.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val gson = Gson()
    /**
     * Calls block the IO thread, so these limits bound how long one connect or one read/write step
     * can hang.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Holds the pending push so that a newer trigger can cancel it before its delay ends.
     */
    private var debouncedPushJob: Job? = null
    /**
     * Read and set only inside pullAndMergeSync, in one atomic step, as the auth collector and
     * syncNow can call it on two IO threads at once. It is reset in finally so a failed sync does
     * not block later ones.
     */
    private val isSyncing = AtomicBoolean(false)

    init {
        scope.launch {
            // collectLatest abandons work for an older state when a newer one arrives.
            // Non-authenticated states start nothing.
            subscriptionManager.authState.collectLatest { authState ->
                if (authState is TitoAuthState.Authenticated) {
                    pullAndMergeSync(authState.session.token)
                }
            }
        }
    }

    /**
     * Each call restarts the 3.5 s timer, so five edits made 1 s apart give a single push 3.5 s
     * after the last edit. If no session exists when the timer fires, nothing is sent.
     */
    fun triggerDebouncedSync() {
        debouncedPushJob?.cancel()
        debouncedPushJob = scope.launch {
            delay(3500) // 3.5 seconds debounced push
            val session = subscriptionManager.currentSession() ?: return@launch
            pushSync(session.token)
        }
    }

    /**
     * Without a session this returns at once and makes no request.
     */
    suspend fun syncNow(): Unit = withContext(Dispatchers.IO) {
        val session = subscriptionManager.currentSession() ?: return@withContext
        pullAndMergeSync(session.token)
    }

    private suspend fun pullAndMergeSync(token: String): Unit = withContext(Dispatchers.IO) {
        // A caller arriving while a sync is running returns immediately. The call is not queued.
        if (!isSyncing.compareAndSet(false, true)) return@withContext
        var response: Response? = null

        try {
            val serverUrl = subscriptionManager.serverUrl
            val url = "$serverUrl/api/app/sync?appId=video"
            
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .get()
                .build()

            response = httpClient.newCall(request).execute()
            
            // A non-success status skips the merge, but the local state is still pushed afterward.
            if (response.isSuccessful) {
                // An empty body parses to JSON null, so asJsonObject throws and the catch below
                // logs it.
                val responseBody = response.body?.string() ?: ""
                val jsonResponse = JsonParser.parseString(responseBody).asJsonObject
                
                // Merging happens only when ok is explicitly true and data is present and not
                // null.
                if (jsonResponse.has("ok") && jsonResponse.get("ok").asBoolean) {
                    if (jsonResponse.has("data") && !jsonResponse.get("data").isJsonNull) {
                        val dataObj = jsonResponse.getAsJsonObject("data")
                        
                        val videoListType = object : TypeToken<List<VideoItem>>() {}.type
                        val channelListType = object : TypeToken<List<VideoChannel>>() {}.type
                        val stringListType = object : TypeToken<List<String>>() {}.type
                        
                        // Each absent key becomes null rather than an empty list, so the merge can
                        // tell a missing list from an empty one.
                        val cloudLiked = if (dataObj.has("likedVideos")) gson.fromJson<List<VideoItem>>(dataObj.get("likedVideos"), videoListType) else null
                        val cloudWatchLater = if (dataObj.has("watchLater")) gson.fromJson<List<VideoItem>>(dataObj.get("watchLater"), videoListType) else null
                        val cloudHistory = if (dataObj.has("history")) gson.fromJson<List<VideoItem>>(dataObj.get("history"), videoListType) else null
                        val cloudSubs = if (dataObj.has("subscriptions")) gson.fromJson<List<VideoChannel>>(dataObj.get("subscriptions"), channelListType) else null
                        val cloudSearches = if (dataObj.has("recentSearches")) gson.fromJson<List<String>>(dataObj.get("recentSearches"), stringListType) else null
                            
                        libraryManager.mergeFromCloud(
                            cloudLikes = cloudLiked,
                            cloudWatchLater = cloudWatchLater,
                            cloudHistory = cloudHistory,
                            cloudSubs = cloudSubs,
                            cloudSearches = cloudSearches
                        )
                    }
                }
            }
            
            // Push our merged state to cloud
            pushSync(token)
        } catch (e: Exception) {
            Log.w("VideoCloudSyncManager", "Error in pullAndMergeSync: ${e.message}")
        } finally {
            // Runs on success, on failure and when the coroutine is cancelled; the response is
            // closed whether or not its body was read.
            response?.close()
            isSyncing.set(false)
        }
    }

    /**
     * Sends a full snapshot of the five lists as they currently stand, not just the changes.
     */
    private suspend fun pushSync(token: String): Unit = withContext(Dispatchers.IO) {
        try {
            val serverUrl = subscriptionManager.serverUrl
            val url = "$serverUrl/api/app/sync"
            
            val body = JsonObject().apply {
                addProperty("appId", "video")
                add("data", JsonObject().apply {
                    add("likedVideos", gson.toJsonTree(libraryManager.likedVideos.value))
                    add("watchLater", gson.toJsonTree(libraryManager.watchLaterVideos.value))
                    // Only the first 30 history entries are sent, so a 50-item history uploads
                    // items 0 to 29.
                    add("history", gson.toJsonTree(libraryManager.historyVideos.value.take(30))) // cap at 30
                    add("subscriptions", gson.toJsonTree(libraryManager.subscribedChannels.value))
                    add("recentSearches", gson.toJsonTree(libraryManager.recentSearches.value))
                })
            }
            
            val requestBody = body.toString().toRequestBody("application/json".toMediaType())
            
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .post(requestBody)
                .build()

            // use closes the response. The status is never checked, so a rejected push is silent
            // unless an exception is thrown.
            httpClient.newCall(request).execute().use { response ->
                // Response is ignored
            }
        } catch (e: Exception) {
            Log.w("VideoCloudSyncManager", "Error in pushSync: ${e.message}")
        }
    }
}
