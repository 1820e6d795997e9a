/*
 * Drives playback through VideoViewModel against StandIns' Invidious server, with the app's player
 * manager underneath. The SessionService rule creates the media session service. registerDecoders
 * gives Robolectric's MediaCodec H.264 and AAC decoders. Each test calls view-model methods, then
 * polls vm.playerState and the player through await, which idles the main looper so coroutines and
 * the playback thread advance. The player is released after each test.
 */
package com.garvivo.app.playback

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import com.garvivo.app.GarviVoApplication
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.data.model.VideoQuality
import com.garvivo.app.testing.SessionService
import com.garvivo.app.testing.StandIns
import com.garvivo.app.testing.idle
import com.garvivo.app.testing.waitFor
import com.garvivo.app.ui.viewmodel.VideoViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** Plays the Invidious stand-in's catalogue through the view model and the app's player manager. */
@RunWith(RobolectricTestRunner::class)
class VideoPlayerManagerTest {
    @get:Rule val service = SessionService()
    private lateinit var vm: VideoViewModel
    /**
     * Both are getters, so every await reads the current state and player rather than a snapshot.
     */
    private val state get() = vm.playerState.value
    private val player get() = vm.playerManager.player

    @Before
    fun setUp() {
        // The decoders are registered before the view model, and so its player, is created.
        registerDecoders()
        vm = VideoViewModel()
    }

    @After
    fun tearDown() = player.release()

    @Test
    fun playsPausesSeeksAndKeepsPositionAcross720p() {
        vm.playVideo(video("arepaQueso1", 612))
        assertEquals("arepaQueso1", state.currentVideo?.id)
        // Buffering must already be reported right after playVideo, before any idling.
        assertTrue(state.isBuffering)
        await("playing") { state.isPlaying }
        assertNull(state.errorMessage)

        vm.pauseVideo()
        await("paused") { !state.isPlaying }
        vm.seekToFraction(0.5f)
        val position = state.currentPositionMs
        // The state updates at once: with durationMs 612,000, the position must be exactly
        // 306,000. The player itself catches up only in the next await.
        assertEquals(state.durationMs / 2, position)
        await("seeked") { player.currentPosition == position && !state.isBuffering }

        vm.changeQuality(VideoQuality.HD_720P)
        assertEquals(VideoQuality.HD_720P, state.selectedQuality)
        // itag=136 in the media item's URI shows the 720p stream was loaded. The position and
        // paused state must carry over.
        await("720p loaded") { currentUri().contains("itag=136") && !state.isBuffering }
        assertEquals(position, player.currentPosition)
        assertFalse(state.isPlaying)
        vm.togglePlayPause()
        // Playing must move past the saved position, which proves playback resumed from it.
        await("playing at 720p") { state.isPlaying && state.currentPositionMs > position }
    }

    @Test
    fun anEarlierVideoResolvedLateIsNotPreparedOverTheNewerOne() {
        // The first video's details request is held until the gate opens, so its resolution
        // arrives after the second video's.
        val late = StandIns.hold("/api/v1/videos/arepaQueso1")
        vm.setAutoPlay(false)
        vm.playVideo(video("arepaQueso1", 612))
        // This waits until the held request reached the server, so the second playVideo happens
        // while the first is surely unresolved.
        await("the first video's request") { late.requests.get() > 0 }
        vm.playVideo(video("golesClasic", 598))
        await("the second video playing") { state.isPlaying }
        late.gate.countDown()
        await("the late answers") { late.answered.get() == late.requests.get() }
        // After every held request is answered, 100 idles advance about a second of Robolectric's
        // clock. This lets any late continuation run before the checks.
        repeat(100) { idle() }
        assertEquals("golesClasic", state.currentVideo?.id)
        assertEquals("golesClasic", player.currentMediaItem?.mediaId)
    }

    @Test
    fun aDownloadedVideoKeepsPlayingWithoutBufferingAcrossAQualityChange() {
        val downloads = ApplicationProvider.getApplicationContext<GarviVoApplication>().downloadManager
        downloads.downloadVideo(video("arepaQueso1", 612))
        // The download must finish before playing, so playback picks the local file.
        await("the download") { downloads.getDownloadedVideo("arepaQueso1") != null }
        vm.playVideo(video("arepaQueso1", 612))
        await("the local files playing") { state.isPlaying && currentUri().startsWith("file:") }
        vm.changeQuality(VideoQuality.HD_720P)
        // Buffering is checked with no wait after the quality change, and the URI must stay a
        // local file.
        assertFalse(state.isBuffering)
        assertTrue(currentUri().startsWith("file:"))
    }

    @Test
    fun autoplayStartsTheNextRecommendedOnlyWhenOn() {
        vm.playVideo(video("golesClasic", 598))
        // Waiting for recommendations fixes which id autoplay or seekToNext should reach.
        await("recommendations") { vm.recommendedVideos.value.isNotEmpty() && state.isPlaying }
        val next = vm.recommendedVideos.value.first().id
        vm.setAutoPlay(false)
        vm.seekToFraction(0.9f)
        await("ended") { player.playbackState == androidx.media3.common.Player.STATE_ENDED }
        // With autoplay off, 20 idles, about 200 ms of clock, give a next video the chance to
        // start; the current one must stay and stay stopped.
        repeat(20) { idle() }
        assertEquals("golesClasic", state.currentVideo?.id)
        assertFalse(state.isPlaying)

        vm.setAutoPlay(true)
        // After the end, togglePlayPause must replay the same video.
        vm.togglePlayPause()
        await("replaying") { state.isPlaying }
        vm.seekToFraction(0.9f)
        await("next video") { state.currentVideo?.id == next }
        await("next playing") { state.isPlaying }
    }

    @Test
    fun mediaSessionHandsNextAndPreviousToTheApp() {
        // Only the app's own controller reaches the session: other apps can't bind the service.
        assertFalse(ApplicationProvider.getApplicationContext<android.content.Context>().packageManager.getServiceInfo(service.component, 0).exported)
        vm.playVideo(video("golesClasic", 598))
        await("recommendations") { vm.recommendedVideos.value.isNotEmpty() && state.isPlaying }
        val next = vm.recommendedVideos.value.first().id
        // The controller reaches the session through the binder that SessionService handed to
        // bindService for this component.
        val future = MediaController.Builder(ApplicationProvider.getApplicationContext(), SessionToken(ApplicationProvider.getApplicationContext(), service.component)).buildAsync()
        await("controller") { future.isDone }
        val controller = future.get()
        assertTrue(controller.isPlaying)
        // seekToNext must start the first recommendation, and seekToPrevious must return to
        // golesClasic.
        controller.seekToNext()
        await("next video") { state.currentVideo?.id == next && state.isPlaying }
        controller.seekToPrevious()
        await("previous video") { state.currentVideo?.id == "golesClasic" }
        controller.pause()
        await("paused by the session") { !state.isPlaying }
    }

    @Test
    fun liveVideoPlaysItsHlsStream() {
        // A duration of 0 is passed for the live video.
        vm.playVideo(video("cumbiaVivo1", 0))
        await("live playing") { state.isPlaying }
        assertTrue(currentUri().endsWith("/api/manifest/hls/cumbiaVivo1.m3u8"))
        assertTrue(player.isCurrentMediaItemLive)
    }

    @Test
    fun foreignVideoPlaysItsSpanishDub() {
        val dub = runBlocking { YouTubeStreamResolver.resolve("agujeroNegr") }
        assertTrue(dub.isForeignWithSpanishDub)
        assertTrue(dub.adaptiveAudioUrl!!.contains("lang%3Des"))
        val mpd = dub.dashMpdContent!!
        // The Spanish adaptation set must come first. If either lang attribute is missing, indexOf
        // gives -1 and the range check fails.
        assertTrue(mpd.indexOf("lang=\"es\"") in 0 until mpd.indexOf("lang=\"en\""))
        val plain = runBlocking { YouTubeStreamResolver.resolve("arepaQueso1") }
        assertFalse(plain.isForeignWithSpanishDub)
        assertNull(plain.dashMpdContent)

        vm.playVideo(video("agujeroNegr", 2650))
        await("dub playing") { state.isPlaying }
        assertTrue(currentUri().endsWith("dash_agujeroNegr.mpd"))
        // The selected audio track group must be the Spanish one.
        val audio = player.currentTracks.groups.first { it.type == C.TRACK_TYPE_AUDIO && it.isSelected }
        assertEquals("es", audio.getTrackFormat(0).language)
    }

    private fun video(id: String, seconds: Int) = VideoItem(id = id, title = id, author = "Canal", durationSeconds = seconds)

    /**
     * This gives an empty string when there is no media item, so the startsWith and contains
     * checks fail instead of throwing.
     */
    private fun currentUri() = player.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty()

    /**
     * Each wait allows 30 seconds, and the timeout message prints the current player state.
     */
    private fun await(what: String, condition: () -> Boolean) = waitFor(30_000, { "$what: $state" }, condition)

    /** Pass-through H.264 and AAC decoders for Robolectric's MediaCodec (audio output dropped). */
    private fun registerDecoders() {
        // Cached decoder lookups are cleared so MediaCodecUtil sees the codecs registered below.
        MediaCodecUtil.clearDecoderInfoCache()
        for (mime in listOf(MimeTypes.VIDEO_H264, MimeTypes.AUDIO_AAC)) {
            val name = "test.$mime"
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
            if (mime == MimeTypes.VIDEO_H264) {
                // Only the H.264 codec declares a profile, a level and the flexible YUV420 colour
                // format.
                caps.setProfileLevels(
                    arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel62 }),
                ).setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
            }
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps.build()).build())
            ShadowMediaCodec.addDecoder(
                name,
                ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output ->
                    val bytes = ByteArray(input.remaining()).also { input.get(it) }
                    if (mime == MimeTypes.VIDEO_H264) output.put(bytes)
                },
            )
        }
    }
}
