/*
 * The media session service that VideoPlayerManager.ensureMediaSessionService binds to. It serves
 * the app's one player, so notification, lock screen, headset and Bluetooth controls drive the
 * same playback as the UI. The notification is posted on GarviVoApplication.CHANNEL_ID. The player
 * holds one item at a time, so next and previous are handed to the app's callbacks, which the view
 * model sets.
 */
package com.garvivo.app.playback

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.garvivo.app.GarviVoApplication

class VideoPlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val app = GarviVoApplication.getInstance()
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this)
                .setChannelId(GarviVoApplication.CHANNEL_ID)
                .build(),
        )
        mediaSession = MediaSession.Builder(this, QueueHandoffPlayer(app.videoPlayerManager.player, app))
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    /** Releases only the session: the player belongs to VideoPlayerManager and outlives the service. */
    override fun onDestroy() {
        mediaSession?.release()
        mediaSession = null
        super.onDestroy()
    }

    /**
     * Offers next and previous even with a single item and routes them to the app's callbacks
     * instead of the player's own playlist.
     */
    private class QueueHandoffPlayer(player: Player, private val app: GarviVoApplication) : ForwardingPlayer(player) {
        override fun getAvailableCommands(): Player.Commands =
            super.getAvailableCommands().buildUpon()
                .addAll(
                    Player.COMMAND_SEEK_TO_NEXT,
                    Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                    Player.COMMAND_SEEK_TO_PREVIOUS,
                    Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
                )
                .build()

        override fun isCommandAvailable(command: Int): Boolean =
            availableCommands.contains(command)

        override fun seekToNext() {
            app.onPlayNextRequested?.invoke()
        }

        override fun seekToNextMediaItem() {
            app.onPlayNextRequested?.invoke()
        }

        override fun seekToPrevious() {
            app.onPlayPreviousRequested?.invoke()
        }

        override fun seekToPreviousMediaItem() {
            app.onPlayPreviousRequested?.invoke()
        }
    }
}
