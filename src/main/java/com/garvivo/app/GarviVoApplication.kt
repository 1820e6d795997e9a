/*
 * Process-wide holder that builds the app's managers on first use and wires their callbacks
 * together. Every manager is a lazy property, so the order of construction follows the order of
 * first access. onCreate publishes the instance, registers the playback notification channel and
 * touches cloudSyncManager, which also builds the subscription and library managers. The player
 * writes progress into the library history and passes end of playback to a replaceable callback.
 */
package com.garvivo.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.garvivo.app.auth.TitoSubscriptionManager
import com.garvivo.app.cast.SmartTvCastManager
import com.garvivo.app.data.download.VideoDownloadManager
import com.garvivo.app.data.network.NetworkMonitor
import com.garvivo.app.data.repository.VideoCloudSyncManager
import com.garvivo.app.data.repository.VideoLibraryManager
import com.garvivo.app.playback.VideoPlayerManager

class GarviVoApplication : Application() {
    val libraryManager by lazy { VideoLibraryManager(this) }
    val downloadManager by lazy { VideoDownloadManager(this) }
    val networkMonitor by lazy { NetworkMonitor(this) }
    val castManager by lazy { SmartTvCastManager(this) }
    val subscriptionManager by lazy {
        // When the subscription manager calls this lambda, it closes the player and stops casting,
        // building either manager lazily if it does not exist yet.
        TitoSubscriptionManager(context = this, appId = "video") {
            videoPlayerManager.closePlayer()
            castManager.stopCasting()
        }
    }
    val cloudSyncManager by lazy {
        VideoCloudSyncManager(
            context = this,
            subscriptionManager = subscriptionManager,
            libraryManager = libraryManager,
        )
    }

    val videoPlayerManager by lazy {
        VideoPlayerManager(
            context = this,
            onProgressPersist = { videoId, progress -> libraryManager.updateHistoryProgress(videoId, progress) },
            onVideoEndedCallback = { onAutoPlayNextVideo?.invoke() },
        )
    }

    var onAutoPlayNextVideo: (() -> Unit)? = null
    var onPlayNextRequested: (() -> Unit)? = null
    var onPlayPreviousRequested: (() -> Unit)? = null

    override fun onCreate() {
        super.onCreate()
        // This is set before other startup work, so code that reads instance during that work does
        // not hit an uninitialised lateinit.
        instance = this
        createNotificationChannel()
        // Reading the property forces its lazy construction at startup.
        cloudSyncManager
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Reproducción de Video",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Controles multimedia de GarviVo en segundo plano y pantalla bloqueada"
                setShowBadge(false)
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            }
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }

    companion object {
        const val CHANNEL_ID = "video_playback_channel"
        lateinit var instance: GarviVoApplication private set

        // Its own JVM name, so it does not clash with the getter of instance.
        @JvmName("requireInstance")
        fun getInstance(): GarviVoApplication = instance
    }
}
