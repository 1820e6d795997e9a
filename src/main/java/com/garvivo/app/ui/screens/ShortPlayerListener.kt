/*
 * Mirrors ExoPlayer callbacks into Compose state and retries the active short after a playback
 * error. Playing and buffering flags come straight from player callbacks. On an error, the
 * listener finds the active short by id in the current list and reloads the shared player with a
 * merged video and audio source, which replaces its media, once until the short plays again.
 */
package com.garvivo.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garvivo.app.data.api.RetrofitClient
import com.garvivo.app.data.model.VideoItem
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource

private class ShortPlayerListener(
    private val isPlayingState: MutableState<Boolean>,
    private val isBufferingState: MutableState<Boolean>,
    private val httpSourceFactory: ProgressiveMediaSource.Factory,
    private val shortExoPlayer: ExoPlayer,
    private val shortsVideos: State<List<VideoItem>>,
    private val activeShortId: MutableState<String?>,
    ) : Player.Listener {
        // The short whose fallback streams were loaded and have not played since.
        private var fallbackShortId: String? = null

        override fun onIsPlayingChanged(playing: Boolean) {
            isPlayingState.value = playing
            if (playing) fallbackShortId = null
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Any state other than buffering, including idle and ended, clears the buffering flag.
            isBufferingState.value = playbackState == Player.STATE_BUFFERING
        }

        override fun onPlayerError(error: PlaybackException) {
            error.printStackTrace()
            val orderedShorts = shortsVideos.value
            // A null active id or an id that is not in the list gives -1, which getOrNull turns
            // into null.
            val currentIndex = activeShortId.value?.let { id -> orderedShorts.indexOfFirst { it.id == id } } ?: -1
            // With no active short, or when its fallback streams failed too, there is nothing to
            // retry, so only the buffering flag is cleared.
            val short = orderedShorts.getOrNull(currentIndex)?.takeIf { it.id != fallbackShortId } ?: run {
                isBufferingState.value = false
                return
            }
            fallbackShortId = short.id
            // Retry the active short with separate video and audio streams
            val fallbackVideoUrl = "${RetrofitClient.invidiousOrigin}/latest_version?id=${short.id}&itag=134&local=true"
            // A non-blank Spanish audio URL is used first; a null or blank one falls back to the
            // generic audio stream.
            val fallbackAudioUrl = short.spanishAudioUrl?.takeIf { it.isNotBlank() }
                ?: "${RetrofitClient.invidiousOrigin}/latest_version?id=${short.id}&itag=140&local=true"
            val fallbackMergingSource = MergingMediaSource(
                true,
                false,
                httpSourceFactory.createMediaSource(MediaItem.fromUri(fallbackVideoUrl)),
                httpSourceFactory.createMediaSource(MediaItem.fromUri(fallbackAudioUrl))
            )
            shortExoPlayer.setMediaSource(fallbackMergingSource)
            shortExoPlayer.prepare()
            shortExoPlayer.playWhenReady = true
        }
    }
