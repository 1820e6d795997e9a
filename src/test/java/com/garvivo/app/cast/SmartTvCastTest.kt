/*
 * Drives the application's SmartTvCastManager against StandInTv and StandInLounge on loopback.
 * Settings are pushed into system properties before the manager is fetched and cleared again in
 * tearDown. Each step polls cast.state while idling the main looper. The TV side is checked
 * through the strings in tv.received and the field maps in lounge.commands.
 */
package com.garvivo.app.cast

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.garvivo.app.GarviVoApplication
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.testing.StandIns
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.tv.StandInLounge
import stubs.tv.StandInTv

@RunWith(RobolectricTestRunner::class)
class SmartTvCastTest {
    private lateinit var tv: StandInTv
    private lateinit var lounge: StandInLounge
    private lateinit var cast: SmartTvCastManager
    /**
     * Keeps the exact keys set in setUp so tearDown clears those and no others.
     */
    private val settings = mutableMapOf<String, String>()
    private val video = VideoItem("arepaQueso1", "Arepas de queso en 10 minutos | receta fácil", "Cocina Fácil Andina")

    @Before
    fun setUp() {
        StandIns.start()
        tv = StandInTv().start()
        lounge = StandInLounge().start()
        settings += tv.settings()
        settings["garvivo.tv.lounge"] = lounge.origin
        settings["garvivo.tv.localIp"] = "127.0.0.1"
        // Port 0 lets the system pick any free port, so the web cast URL is checked only up to the
        // colon.
        settings["garvivo.tv.webCastPort"] = "0"
        settings.forEach { (k, v) -> System.setProperty(k, v) }
        // The manager is fetched only after the properties are set. tearDown calls stopCasting on
        // it before closing the servers.
        cast = ApplicationProvider.getApplicationContext<GarviVoApplication>().castManager
    }

    @After
    fun tearDown() {
        cast.stopCasting()
        settings.keys.forEach { System.clearProperty(it) }
        tv.close()
        lounge.close()
    }

    /**
     * The condition is checked before any idling, so a state that is already true returns at once.
     * Otherwise the loop runs posted main-thread work, sleeps 50 ms and tries again, and fails
     * after 30 s with the last state in the message.
     */
    private fun waitFor(what: String, cond: (CastUiState) -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond(cast.state.value)) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${cast.state.value}" }
            Thread.sleep(50)
        }
    }

    /**
     * Uses the same polling loop but tests tv.received, so main-looper work still runs between
     * checks.
     */
    private fun waitForTv(what: String, cond: (List<String>) -> Boolean) {
        waitFor(what) { cond(tv.received) }
    }

    @Test
    fun scanListsTheTvAndCastingPlaysPausesStopsAndForgetsIt() {
        cast.scanForSmartTvs()
        waitFor("scan") { !it.isScanning }
        // single() fails if the scan found the loopback TV twice or not at all.
        val found = cast.state.value.discoveredTvs.single { it.id == "tv_127.0.0.1" }
        assertEquals("Stand-in TV", found.name)
        assertEquals("127.0.0.1", found.lgWebOsIp)
        assertNotNull(found.dialAppUrl)
        assertNotNull(found.avTransportControlUrl)

        var phonePaused = false
        // The cast starts at second 42. The wait needs both a connected TV and the callback that
        // paused playback on the phone.
        cast.castVideo(found, video, 42) { phonePaused = true }
        waitFor("cast") { it.connectedTv != null && phonePaused }
        assertTrue(tv.received.any { it.startsWith("ssap ssap://system.launcher/launch") && "v=arepaQueso1" in it })
        val state = cast.state.value
        assertEquals(found.id, state.connectedTv?.id)
        assertEquals(video, state.activeCastVideo)
        assertTrue(state.isRemotePlaying)
        assertEquals("Transmitiendo a Stand-in TV", state.statusMessage)

        // The TV offers DLNA, which comes before LG webOS for play/pause.
        cast.sendRemotePlayPause()
        // Waiting for isCastingControlPending to clear ensures the command has finished, not just
        // that the flag flipped.
        waitFor("pause") { !it.isRemotePlaying && !it.isCastingControlPending }
        assertTrue(tv.received.any { it.startsWith("soap Pause") })
        cast.sendRemotePlayPause()
        waitFor("play") { it.isRemotePlaying && !it.isCastingControlPending }
        assertTrue(tv.received.any { it.startsWith("soap Play") })

        cast.stopCasting()
        // Stopping must both send the DLNA Stop and close the YouTube app over DIAL.
        waitForTv("stop") { r -> r.any { it.startsWith("soap Stop") } && "dial DELETE YouTube/run" in r }
        assertNull(cast.state.value.connectedTv)

        cast.removePairedTv(found.id)
        // Removal updates the list at once, with no wait.
        assertTrue(cast.state.value.discoveredTvs.none { it.id == found.id })
    }

    @Test
    fun aSecondCastReusesTheSavedLgKey() {
        cast.scanForSmartTvs()
        waitFor("scan") { !it.isScanning }
        val found = cast.state.value.discoveredTvs.single { it.id == "tv_127.0.0.1" }
        cast.castVideo(found, video, 0) {}
        waitFor("first cast") { it.connectedTv != null }
        cast.stopCasting()
        // A new id lets the wait tell the second cast from the first.
        cast.castVideo(found, video.copy(id = "arepaRellen"), 0) {}
        waitFor("second cast") { it.activeCastVideo?.id == "arepaRellen" }
        // A new LG TV asks once; the key it gave is offered the next time instead of a new prompt.
        assertEquals(listOf("ssap register (prompt)", "ssap register (key)"), tv.received.filter { it.startsWith("ssap register") })
        // One launch per cast.
        assertEquals(2, tv.received.count { it.startsWith("ssap ssap://system.launcher/launch") })
    }

    @Test
    fun pairingByTvCode() {
        // An all-zero code is refused. The wait ends when loading stops, whatever the outcome.
        cast.pairWithTvCode("000000000000", video, 0) {}
        waitFor("refusal") { !it.isPairingCodeLoading }
        assertEquals(
            "Código de TV incorrecto o vencido. Revisa el código que muestra YouTube en tu TV.",
            cast.state.value.statusMessage
        )
        // A refused code adds no paired entry.
        assertTrue(cast.state.value.discoveredTvs.none { it.isPairedCodeTv })

        cast.pairWithTvCode(lounge.pairingCode, video, 30) {}
        waitFor("paired cast") { it.connectedTv?.isPairedCodeTv == true }
        val paired = cast.state.value.connectedTv!!
        assertEquals(lounge.screenName, paired.name)
        assertTrue(cast.state.value.discoveredTvs.any { it.id == paired.id })
        // Exactly one setPlaylist command is expected. It carries the video id and the start
        // position, sent as the string "30".
        val play = lounge.commands.single { it["req0__sc"] == "setPlaylist" }
        assertEquals("arepaQueso1", play["req0_videoId"])
        assertEquals("30", play["req0_currentTime"])

        cast.sendRemotePlayPause()
        waitFor("lounge pause") { !it.isRemotePlaying && !it.isCastingControlPending }
        // For a TV paired by code, play/pause goes to the lounge, not to the TV's own endpoints.
        assertEquals("pause", lounge.commands.last()["req0__sc"])

        cast.removePairedTv(paired.id)
        // Removing the connected TV also disconnects it.
        assertNull(cast.state.value.connectedTv)
        assertTrue(cast.state.value.discoveredTvs.none { it.id == paired.id })
    }

    @Test
    fun webCastServesTheCurrentVideoPage() {
        cast.toggleWebCast(video)
        waitFor("web cast") { it.isWebCastActive }
        val url = cast.state.value.webCastUrl!!
        assertTrue(url, url.startsWith("http://127.0.0.1:"))
        val conn = URL(url).openConnection() as HttpURLConnection
        assertEquals(200, conn.responseCode)
        val page = conn.inputStream.bufferedReader().readText()
        assertTrue(page.contains(video.title))
        // The page plays the progressive MP4 that the Invidious instance lists.
        assertTrue(page, page.contains("latest_version?id=arepaQueso1&amp;itag=18"))

        val next = video.copy(id = "ajiacoSanta", title = "Ajiaco santafereño tradicional paso a paso")
        // The page content changes while the URL stays the same.
        cast.syncWebCastVideoIfActive(next)
        assertTrue(URL(url).readText().contains(next.title))

        cast.toggleWebCast(video)
        // A second toggle turns web cast off, and the state reflects it at once.
        assertFalse(cast.state.value.isWebCastActive)
        // A request racing the close may still be answered; after that the port refuses.
        waitFor("server stopped") { runCatching { URL(url).readText() }.exceptionOrNull() is ConnectException }
    }
}
