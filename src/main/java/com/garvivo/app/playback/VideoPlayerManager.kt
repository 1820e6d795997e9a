/*
 * Wraps one ExoPlayer and exposes playback as a StateFlow of VideoPlayerState that the UI
 * observes. playVideo and changeQuality resolve stream URLs in a coroutine on the main-thread
 * scope. They then pick one prepare function: local merged files, HLS, an MPD written to the
 * cache, merged video and audio, or a single progressive URL. Every prepare function ends with
 * setMediaSource, prepare and playWhenReady. A Player.Listener registered in init copies play,
 * buffering, end and error events into the state, starts or stops a 250 ms progress poller, and
 * reports positions through onProgressPersist. Playback errors trigger at most two progressive
 * retries per playVideo call.
 */
package com.garvivo.app.playback

import android.content.ComponentName
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.garvivo.app.data.api.RetrofitClient
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.data.model.VideoQuality
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * onProgressPersist receives the current position whenever playback stops, on close, and on every
 * twelfth poller tick. onVideoEndedCallback fires once per ended playback, guarded by
 * endedNotified.
 */
class VideoPlayerManager(
    context: Context,
    private val onProgressPersist: (videoId: String, positionMs: Long) -> Unit,
    private val onVideoEndedCallback: () -> Unit,
) {
    /**
     * The application context is kept so the player and its factories never hold on to an
     * Activity.
     */
    private val appContext = context.applicationContext
    /**
     * Coroutines run on Main, so the player, which is built on that thread here, is only touched
     * from it. SupervisorJob keeps one failed child from cancelling the other launched jobs.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Every change goes through update on this flow. Observers see only the read-only view below.
     */
    private val _state = MutableStateFlow(VideoPlayerState())
    val state: StateFlow<VideoPlayerState> = _state.asStateFlow()

    // Lista de mirrors predefinida
    private val streamHosts = listOf(
        "https://yewtu.be",
        "https://invidious.nerdvpn.de",
        RetrofitClient.invidiousOrigin,
    )
    private var attemptQueue: List<String> = emptyList()
    /**
     * Counts automatic retries after player errors. playVideo resets it to 0, and a retry is
     * allowed only while it is below 2.
     */
    private var retryCount = 0
    private var hostIndex = 0
    /**
     * Set before the asynchronous controller build so repeated calls do not start a second
     * connection. It is reset to false on any failure so a later call tries again.
     */
    private var sessionInitialized = false
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Stops a repeated STATE_ENDED report from calling onVideoEndedCallback twice. It is cleared
     * when playback starts again or a new video is played.
     */
    private var endedNotified = false
    /**
     * The stream resolution in flight for the current video. A newer playVideo, quality change or
     * retry cancels it, so an older one can never prepare its video over the newer one.
     */
    private var loadJob: Job? = null

    private val fallbackOrder = listOf("18", "22", "134", "136", "160")

    /**
     * Shared by the progressive, DASH and HLS factories through DefaultDataSource. It sends a
     * fixed user agent and a Spanish-first Accept-Language header, gives up after 7 s to connect
     * or 12 s without data, and follows redirects between http and https while keeping POST on
     * 302.
     */
    private val httpDataSourceFactory = DefaultHttpDataSource.Factory()
        .setUserAgent("com.google.android.youtube/20.10.38 (Linux; U; Android 14) gzip")
        .setDefaultRequestProperties(
            mapOf("Accept-Language" to "es-419,es;q=0.9,es-ES;q=0.8,en;q=0.5"),
        )
        .setConnectTimeoutMs(7_000)
        .setReadTimeoutMs(12_000)
        .setAllowCrossProtocolRedirects(true)
        .setKeepPostFor302Redirects(true)

    /**
     * DefaultDataSource reads file and content URIs itself and hands http(s) URIs to the HTTP
     * factory. That is why local downloads and the cached MPD file load through the same factories
     * as network streams.
     */
    private val dataSourceFactory = DefaultDataSource.Factory(appContext, httpDataSourceFactory)
    private val progressiveFactory = ProgressiveMediaSource.Factory(dataSourceFactory)

    private val dashSourceFactory = DashMediaSource.Factory(dataSourceFactory)
    private val hlsSourceFactory = HlsMediaSource.Factory(dataSourceFactory)

    /**
     * Only the built-in decoders are used. With decoder fallback, the renderer tries another
     * decoder when the first one fails to initialize.
     */
    private val renderersFactory = DefaultRenderersFactory(appContext).apply {
        setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
        setEnableDecoderFallback(true)
    }
    /**
     * When a source offers several tracks, these preferences steer selection toward Spanish audio,
     * H.264 video and AAC audio. Text tracks with an undetermined language are not picked
     * automatically.
     */
    private val trackSelector: DefaultTrackSelector = DefaultTrackSelector(appContext).apply {
        setParameters(
            buildUponParameters()
                .setPreferredAudioLanguages("es", "es-419", "es-ES", "es-MX", "es-CO", "spa")
                .setPreferredVideoMimeType(MimeTypes.VIDEO_H264)       // Preferimos H264 AVC
                .setPreferredAudioMimeType(MimeTypes.AUDIO_AAC)        // Preferimos AAC
                .setSelectUndeterminedTextLanguage(false),
        )
    }

    /**
     * Playback starts once 250 ms is buffered, or 1 s after a rebuffer, and the buffer is kept
     * between 8 and 35 s ahead. Up to 15 s behind the playhead is retained for quick backward
     * seeks. The true flag on the audio attributes lets the player manage audio focus. Noisy-audio
     * handling pauses when headphones are unplugged, and WAKE_MODE_NETWORK holds wake and Wi-Fi
     * locks during playback.
     */
    val player: ExoPlayer = ExoPlayer.Builder(appContext)
        .setRenderersFactory(renderersFactory)
        .setTrackSelector(trackSelector)
        .setLoadControl(
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    /* minBufferMs = */ 8_000,
                    /* maxBufferMs = */ 35_000,
                    /* bufferForPlaybackMs = */ 250,
                    /* bufferForPlaybackAfterRebufferMs = */ 1_000, 
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .setBackBuffer(15_000, true)            // 15s de back buffer
                .build(),
        )
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .setUsage(C.USAGE_MEDIA)
                .build(),
            true,
        )
        .setHandleAudioBecomingNoisy(true)
        .setWakeMode(C.WAKE_MODE_NETWORK)
        .build()

    /**
     * The listener is registered once for the player's lifetime and reads the current video from
     * the state, not from captured arguments.
     */
    init {
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                _state.update { it.copy(isPlaying = isPlaying) }
                if (isPlaying) {
                    // Cleared so that replaying after an end can notify the end again.
                    endedNotified = false
                    startProgressTracker()
                } else {
                    stopProgressTracker()
                    // isPlaying also turns false during buffering stalls, so each stall persists
                    // the position too.
                    _state.value.currentVideo?.let { video ->
                        onProgressPersist(video.id, player.currentPosition.coerceAtLeast(0L))
                    }
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // An unknown duration is negative (C.TIME_UNSET) and becomes 0 here. The earlier
                // durationMs, seeded from metadata in playVideo, is then kept: a 300 s video shows
                // 300000 until the player reports its own duration.
                val duration = player.duration.coerceAtLeast(0L)
                _state.update {
                    it.copy(
                        isBuffering = playbackState == Player.STATE_BUFFERING,
                        currentPositionMs = player.currentPosition.coerceAtLeast(0L),
                        durationMs = if (duration > 0) duration else it.durationMs,
                    )
                }
                // ENDED can be reported more than once. The flag keeps the callback to a single
                // call per ended playback.
                if (playbackState == Player.STATE_ENDED && !endedNotified) {
                    endedNotified = true
                    onVideoEndedCallback()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                error.printStackTrace()
                // After closePlayer there is no current video, so the error is only logged.
                val currentVideo = _state.value.currentVideo ?: return
                // The position is captured before re-preparing so the retry resumes where the
                // failure happened.
                val resumeAt = player.currentPosition.coerceAtLeast(0L)

                // Reintentos automáticos con una URL progresiva
                if (retryCount < 2) {
                    // The first error moves the counter from 0 to 1 and the second to 2. A third
                    // error before the next playVideo goes straight to the error message.
                    retryCount++
                    loadJob?.cancel()
                    loadJob = scope.launch(Dispatchers.Main) {
                        val streams = YouTubeStreamResolver.resolve(currentVideo.id, allowDash = true)
                        val url = streams.progressiveMp4Url
                        
                        // With no usable progressive URL, the retry ends with the same error state
                        // as when retries run out.
                        if (!url.isNullOrBlank()) {
                            prepareDirectProgressiveStream(currentVideo, url, resumeAt, autoPlay = true)
                        } else {
                            _state.update {
                                it.copy(
                                    isPlaying = false,
                                    isBuffering = false,
                                    errorMessage = "No se pudo cargar este video en este momento",
                                )
                            }
                        }
                    }
                } else {
                    _state.update {
                        it.copy(
                            isPlaying = false,
                            isBuffering = false,
                            errorMessage = "No se pudo cargar este video en este momento",
                        )
                    }
                }
            }
        })
    }

    /**
     * Connects a MediaController to VideoPlaybackService through a SessionToken so playback is
     * exposed as a media session. The connection result is checked on the main executor, and
     * either a synchronous or an asynchronous failure leaves the flag false so the next playVideo
     * call retries.
     */
    fun ensureMediaSessionService() {
        if (sessionInitialized) return
        sessionInitialized = true
        try {
            val token = SessionToken(
                appContext,
                ComponentName(appContext, VideoPlaybackService::class.java),
            )
            val future = MediaController.Builder(appContext, token).buildAsync()
            controllerFuture = future
            future.addListener(
                {
                    try {
                        future.get()
                    } catch (_: Exception) {
                        sessionInitialized = false
                    }
                },
                ContextCompat.getMainExecutor(appContext),
            )
        } catch (_: Exception) {
            sessionInitialized = false
        }
    }

    /**
     * Chooses a start position, seeds the state, then either plays local files at once or resolves
     * network streams in a coroutine, trying each source kind in a fixed order.
     */
    fun playVideo(video: VideoItem, startPositionMs: Long = 0L) {
        endedNotified = false
        loadJob?.cancel()
        // An explicit start wins. Otherwise, videos of 60 s or less, saved positions of 2 s or
        // less, and positions within the last 10 s start from 0. For a 600 s video, 595000 is at
        // or after 590000 and restarts at 0, while 120000 resumes at 120000.
        val resumeMs = when {
            startPositionMs > 0L -> startPositionMs
            video.durationSeconds <= 60 -> 0L
            video.lastWatchPositionMs <= 2_000L -> 0L
            video.lastWatchPositionMs >= video.durationSeconds * 1000L - 10_000L -> 0L
            else -> video.lastWatchPositionMs
        }

        // Each new video gets a fresh budget of two automatic error retries.
        retryCount = 0
        // Updated before resolution, so the UI shows buffering, the resume position and a
        // metadata-based duration right away. selectedQuality and the speed carry over.
        _state.update {
            it.copy(
                currentVideo = video,
                isBuffering = true,
                errorMessage = null,
                currentPositionMs = resumeMs,
                durationMs = if (video.durationSeconds > 0) video.durationSeconds * 1000L else 0L,
                isMinimized = false,
            )
        }

        ensureMediaSessionService()

        // Si está descargado localmente, reproducir el archivo local
        val localVideo = video.localVideoUri
        val localAudio = video.localAudioUri
        // Both local URIs are required. A download with only one of them falls through to network
        // resolution.
        if (!localVideo.isNullOrBlank() && !localAudio.isNullOrBlank()) {
            isUsingDash = false
            prepareLocalStreams(video, localVideo, localAudio, resumeMs, autoPlay = true)
            return
        }

        loadJob = scope.launch(Dispatchers.Main) {
            val currentQuality = _state.value.selectedQuality
            val is720p = currentQuality == VideoQuality.HD_720P
            val streams = YouTubeStreamResolver.resolve(video.id, hd720 = is720p)
            // The pair holds the video URL and the separate audio URL for the selected quality's
            // itag. Either may be null or blank, which picks the branch below.
            val (videoUrl, audioUrl) = streams.pickForQuality(currentQuality.itag)

            // ── En vivo sin URL de video: HLS ──
            if (streams.isLive && !streams.liveHlsUrl.isNullOrBlank() && videoUrl.isNullOrBlank()) {
                prepareHlsStream(video, streams.liveHlsUrl, autoPlay = true)
                return@launch
            }

            // ── Doblaje al español: MPD ensamblado, salvo en 480p y 240p ──
            if (streams.isForeignWithSpanishDub && !streams.dashMpdContent.isNullOrBlank() &&
                currentQuality != VideoQuality.HIGH_480P && currentQuality != VideoQuality.LOW_240P
            ) {
                prepareDynamicDashStream(video, streams.dashMpdContent, resumeMs, autoPlay = true)
                return@launch
            }

            // ── VÍA 1: video + audio directos fusionados ──
            if (!videoUrl.isNullOrBlank() && !audioUrl.isNullOrBlank()) {
                prepareDirectStreams(video, videoUrl, audioUrl, resumeMs, autoPlay = true)
                return@launch
            }

            // ── VÍA 2: progresivo directo (si solo tenemos un link de video) ──
            if (!videoUrl.isNullOrBlank()) {
                prepareDirectProgressiveStream(video, videoUrl, resumeMs, autoPlay = true)
                return@launch
            }

            // ── VÍA 3: HLS ──
            if (!streams.liveHlsUrl.isNullOrBlank()) {
                prepareHlsStream(video, streams.liveHlsUrl, autoPlay = true)
                return@launch
            }

            // ── VÍA 4: segunda resolución con progresivo directo o HLS ──
            val fullStreams = YouTubeStreamResolver.resolve(video.id, hd720 = false, allowDash = true)
            val fallbackUrl = fullStreams.progressiveMp4Url ?: fullStreams.liveHlsUrl
            if (!fullStreams.liveHlsUrl.isNullOrBlank() && fullStreams.progressiveMp4Url.isNullOrBlank()) {
                prepareHlsStream(video, fullStreams.liveHlsUrl, autoPlay = true)
            } else if (!fallbackUrl.isNullOrBlank()) {
                prepareDirectProgressiveStream(video, fallbackUrl, resumeMs, autoPlay = true)
            } else {
                _state.update {
                    it.copy(
                        isPlaying = false,
                        isBuffering = false,
                        errorMessage = "No se pudo cargar este video en este momento",
                    )
                }
            }
        }
    }

    /**
     * Writes the MPD text to a per-video cache file so the DASH factory can load it through a file
     * URI. A later call for the same id overwrites the file.
     */
    private fun prepareDynamicDashStream(video: VideoItem, mpdContent: String, startPositionMs: Long, autoPlay: Boolean) {
        isUsingDash = true
        try {
            // Guardamos el MPD en caché para que ExoPlayer lo lea como archivo
            val mpdFile = File(appContext.cacheDir, "dash_${video.id}.mpd")
            mpdFile.writeText(mpdContent)

            val item = MediaItem.Builder()
                .setUri(android.net.Uri.fromFile(mpdFile))
                .setMimeType(MimeTypes.APPLICATION_MPD)
                .setMediaId(video.id)
                .build()
            val mediaSource = dashSourceFactory.createMediaSource(item)
            player.setMediaSource(mediaSource, startPositionMs.coerceAtLeast(0L))
            player.prepare()
            player.playWhenReady = autoPlay
        } catch (e: Exception) {
            e.printStackTrace()
            scope.launch(Dispatchers.Main) {
                val streams = YouTubeStreamResolver.resolve(video.id)
                streams.progressiveMp4Url?.let { prepareDirectProgressiveStream(video, it, startPositionMs, autoPlay) }
            }
        }
    }

    private var isUsingDash = false

    /**
     * Applies only when the update is for the video now in the state. Local URIs and the
     * downloaded flag from the current copy win, so a refresh with null URIs keeps a download
     * playable. A new spanishAudioUrl replaces the old one.
     */
    fun updateCurrentVideoMetadata(updated: VideoItem) {
        _state.update { state ->
            if (state.currentVideo?.id != updated.id) return@update state
            // Merge: never lose local download info from currentVideo when updating metadata
            val existing = state.currentVideo
            state.copy(
                currentVideo = updated.copy(
                    isDownloaded = existing.isDownloaded || updated.isDownloaded,
                    localVideoUri = existing.localVideoUri ?: updated.localVideoUri,
                    localAudioUri = existing.localAudioUri ?: updated.localAudioUri,
                    spanishAudioUrl = updated.spanishAudioUrl ?: existing.spanishAudioUrl,
                ),
            )
        }
    }

    /**
     * Only the video item carries metadata, so the media session shows the video's title and
     * artwork. The first MergingMediaSource argument aligns the two sources' period time offsets
     * so audio and video start together.
     */
    fun prepareDirectStreams(video: VideoItem, videoUrl: String, audioUrl: String, startPositionMs: Long, autoPlay: Boolean) {
        isUsingDash = false
        val videoMediaSource = progressiveFactory.createMediaSource(buildMediaItem(videoUrl, video))
        val audioMediaSource = progressiveFactory.createMediaSource(MediaItem.fromUri(audioUrl))
        
        val merged = MergingMediaSource(true, false, videoMediaSource, audioMediaSource)
        player.setMediaSource(merged, startPositionMs.coerceAtLeast(0L))
        player.prepare()
        player.playWhenReady = autoPlay
    }

    /**
     * video may be null, in which case buildMediaItem produces an item with only the URI.
     */
    private fun prepareDirectProgressiveStream(video: VideoItem?, directUrl: String, startPositionMs: Long, autoPlay: Boolean) {
        isUsingDash = false
        val item = buildMediaItem(directUrl, video)
        val mediaSource = progressiveFactory.createMediaSource(item)
        player.setMediaSource(mediaSource, startPositionMs.coerceAtLeast(0L))
        player.prepare()
        player.playWhenReady = autoPlay
    }

    /**
     * No start position is passed, so HLS begins at the source's default position. For a live
     * stream that is near the live edge.
     */
    private fun prepareHlsStream(video: VideoItem, hlsUrl: String, autoPlay: Boolean) {
        isUsingDash = false
        val item = MediaItem.Builder()
            .setUri(android.net.Uri.parse(hlsUrl))
            .setMimeType(MimeTypes.APPLICATION_M3U8)
            .setMediaId(video.id)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(video.title)
                    .setArtist(video.author)
                    .apply {
                        video.thumbnailUrl?.takeIf { it.isNotBlank() }?.let {
                            setArtworkUri(android.net.Uri.parse(it))
                        }
                    }
                    .build(),
            )
            .build()
        val hlsMediaSource = hlsSourceFactory.createMediaSource(item)
        player.setMediaSource(hlsMediaSource)
        player.prepare()
        player.playWhenReady = autoPlay
    }

    /**
     * Does nothing when no video is loaded or the quality is unchanged. The position and play
     * state are captured first so the reload resumes the same way.
     */
    fun changeQuality(quality: VideoQuality) {
        val video = _state.value.currentVideo ?: return
        if (_state.value.selectedQuality == quality) return

        val resumePos = player.currentPosition.coerceAtLeast(0L)
        val autoPlay = player.isPlaying

        _state.update {
            it.copy(
                // Downloaded files are not reloaded below, so they keep the player's own flag.
                isBuffering = it.isBuffering || video.localVideoUri.isNullOrBlank(),
                selectedQuality = quality,
                errorMessage = null,
            )
        }

        // Los videos locales no se vuelven a cargar al cambiar la calidad
        val currentLocalVideo = video.localVideoUri
        // Local videos only record the new quality. The player keeps playing the downloaded files.
        if (!currentLocalVideo.isNullOrBlank()) return

        loadJob?.cancel()
        loadJob = scope.launch(Dispatchers.Main) {
            val is720p = quality == VideoQuality.HD_720P
            val streams = YouTubeStreamResolver.resolve(video.id, hd720 = is720p)
            val (videoUrl, audioUrl) = streams.pickForQuality(quality.itag)

            // ── En vivo sin URL de video: HLS ──
            if (streams.isLive && !streams.liveHlsUrl.isNullOrBlank() && videoUrl.isNullOrBlank()) {
                prepareHlsStream(video, streams.liveHlsUrl, autoPlay)
                return@launch
            }

            // ── Doblaje al español: MPD ensamblado, salvo en 480p y 240p ──
            if (streams.isForeignWithSpanishDub && !streams.dashMpdContent.isNullOrBlank() &&
                quality != VideoQuality.HIGH_480P && quality != VideoQuality.LOW_240P
            ) {
                prepareDynamicDashStream(video, streams.dashMpdContent, resumePos, autoPlay)
                return@launch
            }

            // ── VÍA 1: video + audio directos fusionados ──
            if (!videoUrl.isNullOrBlank() && !audioUrl.isNullOrBlank()) {
                prepareDirectStreams(video, videoUrl, audioUrl, resumePos, autoPlay)
            } else if (!videoUrl.isNullOrBlank()) {
                prepareDirectProgressiveStream(video, videoUrl, resumePos, autoPlay)
            } else {
                // Unlike playVideo, there is no HLS or second-resolution fallback here, so a
                // missing video URL ends with this message.
                _state.update { it.copy(isBuffering = false, errorMessage = "No hay otra resolución disponible") }
            }
        }
    }


    /**
     * The speed is mirrored in the state. closePlayer resets both the player and the state to 1.
     */
    fun setPlaybackSpeed(speed: Float) {
        player.setPlaybackSpeed(speed)
        _state.update { it.copy(playbackSpeed = speed) }
    }

    fun setAutoPlay(enabled: Boolean) {
        _state.update { it.copy(autoPlayEnabled = enabled) }
    }

    fun minimizePlayer() {
        // Minimizing leaves fullscreen, and setFullscreen clears minimized, so these methods never
        // set both flags to true.
        _state.update { it.copy(isMinimized = true, isFullscreen = false) }
    }

    fun expandPlayer() {
        _state.update { it.copy(isMinimized = false) }
    }

    fun setFullscreen(fullscreen: Boolean) {
        _state.update { it.copy(isFullscreen = fullscreen, isMinimized = false) }
    }

    fun togglePlayPause() {
        if (player.isPlaying) player.pause() else {
            // After the end, play alone would not restart, so the player first seeks back to the
            // beginning.
            if (player.playbackState == Player.STATE_ENDED) {
                player.seekTo(0L)
            }
            player.play()
        }
    }

    fun pause() {
        player.pause()
    }

    fun seekTo(positionMs: Long) {
        val duration = _state.value.durationMs
        // With a known duration of 300000, a request of 310000 becomes 300000 and -5000 becomes 0.
        // With an unknown duration (0), only negatives are clamped.
        val clamped = if (duration > 0) positionMs.coerceIn(0L, duration) else positionMs.coerceAtLeast(0L)
        player.seekTo(clamped)
        // Updated immediately so the UI does not wait for the next poller tick.
        _state.update { it.copy(currentPositionMs = clamped) }
    }

    fun seekByDelta(deltaMs: Long) {
        // A negative delta before the start is clamped to 0 by seekTo.
        seekTo(player.currentPosition + deltaMs)
    }

    fun seekToFraction(fraction: Float) {
        val duration = _state.value.durationMs
        if (duration <= 0) return
        // The fraction is clamped to 0..1, so 0.25 of 200000 seeks to 50000. Nothing happens while
        // the duration is unknown.
        val target = (duration * fraction.coerceIn(0f, 1f)).toLong()
        seekTo(target)
    }

    /**
     * The position is persisted before stop and clearMediaItems, because it is no longer
     * meaningful once the media is cleared.
     */
    fun closePlayer() {
        loadJob?.cancel()
        stopProgressTracker()
        _state.value.currentVideo?.let { video ->
            onProgressPersist(video.id, player.currentPosition.coerceAtLeast(0L))
        }
        player.stop()
        player.clearMediaItems()
        // The state is reset to defaults except the chosen quality and the auto-play preference.
        // The speed returns to 1 to match the player.
        _state.update {
            VideoPlayerState(
                selectedQuality = it.selectedQuality,
                playbackSpeed = 1f,
                autoPlayEnabled = it.autoPlayEnabled,
            )
        }
        player.setPlaybackSpeed(1f)
    }

    /**
     * A null video yields an item with just the URI. Otherwise the id, title, author and a
     * non-blank thumbnail feed the media session metadata.
     */
    private fun buildMediaItem(uri: String, video: VideoItem?): MediaItem {
        val builder = MediaItem.Builder()
            .setUri(uri)
        video?.let {
            builder
                .setMediaId(it.id)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(it.title)
                        .setArtist(it.author)
                        .setSubtitle(it.author)
                        .apply {
                            it.thumbnailUrl?.takeIf { url -> url.isNotBlank() }?.let { url ->
                                setArtworkUri(android.net.Uri.parse(url))
                            }
                        }
                        .build(),
                )
        }
        return builder.build()
    }

    private fun prepareDashStream(video: VideoItem, startPositionMs: Long, autoPlay: Boolean) {
        isUsingDash = true
        // Manifest MPD remoto servido por el mirror
        val mpdUrl = "${RetrofitClient.invidiousOrigin}/api/manifest/dash/id/${video.id}?local=true"
        val item = buildMediaItem(mpdUrl, video).buildUpon()
            .setMimeType(MimeTypes.APPLICATION_MPD)
            .build()

        val mediaSource: MediaSource = dashSourceFactory.createMediaSource(item)
        player.setMediaSource(mediaSource, startPositionMs.coerceAtLeast(0L))
        player.prepare()
        player.playWhenReady = autoPlay
    }

    private fun prepareRemoteStreams(video: VideoItem, videoItag: String, startPositionMs: Long, autoPlay: Boolean) {
        isUsingDash = false
        val videoUrl = "${RetrofitClient.invidiousOrigin}/latest_version?id=${video.id}&itag=$videoItag&local=true"
        val audioUrl = video.spanishAudioUrl?.takeIf { it.isNotBlank() }
            ?: "${RetrofitClient.invidiousOrigin}/latest_version?id=${video.id}&itag=140&local=true"

        val videoMediaSource = progressiveFactory.createMediaSource(buildMediaItem(videoUrl, video))
        val audioMediaSource = progressiveFactory.createMediaSource(MediaItem.fromUri(audioUrl))

        val merged = MergingMediaSource(true, false, videoMediaSource, audioMediaSource)
        player.setMediaSource(merged, startPositionMs.coerceAtLeast(0L))
        player.prepare()
        player.playWhenReady = autoPlay
    }

    /**
     * Same merging as prepareDirectStreams, but both URIs are local and are read through
     * DefaultDataSource without any network access.
     */
    private fun prepareLocalStreams(
        video: VideoItem,
        localVideoUri: String,
        localAudioUri: String,
        startPositionMs: Long,
        autoPlay: Boolean,
    ) {
        val videoMediaSource = progressiveFactory.createMediaSource(buildMediaItem(localVideoUri, video))
        val audioMediaSource = progressiveFactory.createMediaSource(MediaItem.fromUri(localAudioUri))
        val merged = MergingMediaSource(true, false, videoMediaSource, audioMediaSource)
        player.setMediaSource(merged, startPositionMs.coerceAtLeast(0L))
        player.prepare()
        player.playWhenReady = autoPlay
    }

    /**
     * At most one poller runs, because startProgressTracker cancels the previous job before
     * launching a new one.
     */
    private var progressJob: Job? = null
    private var tickCount = 0

    /**
     * Polls every 250 ms while playing and copies the position and a known duration into the
     * state.
     */
    private fun startProgressTracker() {
        progressJob?.cancel()
        tickCount = 0
        progressJob = scope.launch {
            while (isActive) {
                val pos = player.currentPosition.coerceAtLeast(0L)
                val dur = player.duration.coerceAtLeast(0L)
                _state.update {
                    it.copy(
                        currentPositionMs = pos,
                        durationMs = if (dur > 0) dur else it.durationMs,
                    )
                }
                // Persists on ticks 12, 24, 36 and so on, roughly every 3 s, instead of on every
                // 250 ms tick.
                tickCount++
                if (tickCount % 12 == 0) {
                    _state.value.currentVideo?.let { video ->
                        onProgressPersist(video.id, pos)
                    }
                }
                delay(250)
            }
        }
    }

    /**
     * Cancelling stops the loop at its next delay. The null keeps a later start from cancelling a
     * finished job.
     */
    private fun stopProgressTracker() {
        progressJob?.cancel()
        progressJob = null
    }
}
