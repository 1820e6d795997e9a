/*
 * Launches MainActivity from the manifest as a signed-in user, sometimes with a shared youtu.be
 * link. It drives the watch screen, channel page, Shorts tab and Shorts shelf against StandIns and
 * InvidiousCatalogue.default(). The compose rule runs on a StandardTestDispatcher, which queues
 * coroutines instead of running them at once, so several waits and loops call idle to move queued
 * work on. tap and tapIcon click the last match, and showControls brings back the player's buttons
 * before each one is used. StandIns.hold gives a handle whose gate, requests and answered fields
 * let a test delay and count answers on one path.
 */
package com.garvivo.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.garvivo.app.MainActivity
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.data.model.VideoQuality
import com.garvivo.app.testing.SessionService
import com.garvivo.app.testing.StandIns
import com.garvivo.app.testing.await
import com.garvivo.app.testing.idle
import com.garvivo.app.testing.launchFromManifest
import com.garvivo.app.testing.shareText
import com.garvivo.app.testing.signIn
import com.garvivo.app.ui.screens.NO_COMMENTS_TEXT
import com.garvivo.app.ui.viewmodel.VideoViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.invidious.InvidiousCatalogue

/** The watch screen, Shorts and the channel page, used as a signed-in user against the stand-ins. */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class WatchScreensTest {
    // Effects resume on the test thread, as on the main thread of a device, not on OkHttp's.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Tests pick videos and channels from this catalogue and expect the screens to show its
     * titles, comments and channel names.
     */
    private val catalogue = InvidiousCatalogue.default()

    @get:Rule val service = SessionService()

    @Before fun signedIn() = signIn()

    private fun ActivityScenario<MainActivity>.viewModel(): VideoViewModel {
        var vm: VideoViewModel? = null
        // onActivity runs the block before it returns, so vm is set by then. ViewModelProvider(it)
        // gives the activity-scoped instance.
        onActivity { vm = ViewModelProvider(it)[VideoViewModel::class.java] }
        return vm!!
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun shownIcon(description: String) =
        compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()

    /** Nodes drawn last are on top: the overlays come after the tab beneath them. */
    private fun tap(text: String) = compose.onAllNodesWithText(text).onLast().performClick()

    private fun tapIcon(description: String) = compose.onAllNodesWithContentDescription(description).onLast().performClick()

    /** A tap on the player brings back its controls once they have hidden. */
    private fun showControls() {
        // Taps only while Minimizar is missing, then waits for it in either case. On this 400 dp
        // wide xhdpi screen (2 px per dp), playerSpot is (720, 140) px, inside a 16:9 player that
        // is 225 dp tall if it spans the width.
        if (!shownIcon("Minimizar")) compose.onRoot().performTouchInput { click(playerSpot()) }
        compose.await("the player controls") { shownIcon("Minimizar") }
    }

    /** In the right half of the 16:9 player, clear of its buttons. */
    private fun TouchInjectionScope.playerSpot() = Offset(360.dp.toPx(), 70.dp.toPx())

    @Test
    fun homeCardOpensTheWatchScreenWhosePlayerControlsAct() {
        launchFromManifest().use { scenario ->
            val vm = scenario.viewModel()
            // Live videos are left out, and the first remaining catalogue video whose title is on
            // Home is opened.
            val home = catalogue.videos.filter { !it.liveNow }
            compose.await("a Home card") { home.any { shown(it.title) } }
            val video = home.first { shown(it.title) }
            compose.onAllNodesWithText(video.title).onFirst().performClick()

            // Title, comments (or their empty state) and recommendations.
            compose.await("the watch screen") { shown("Suscribirse") && shown("Compartir") }
            assertTrue(compose.onAllNodesWithText(video.title).fetchSemanticsNodes().size >= 2)
            // This is the first comment's text, or NO_COMMENTS_TEXT when the video has none.
            val preview = video.comments.firstOrNull()?.content ?: NO_COMMENTS_TEXT
            compose.await("the comments") { shown(preview) }
            compose.await("recommendations") { vm.recommendedVideos.value.isNotEmpty() }
            // Scrolls the watch screen's list, the one holding Suscribirse, to index 4 so that a
            // recommendation card is composed.
            compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Suscribirse")))
                .performScrollToIndex(4)
            val recommended = vm.recommendedVideos.value.first()
            compose.await("a recommended card") { shown(recommended.title) }

            // The play button reaches the player; a double tap on the right half seeks forward.
            val player = vm.playerManager.player
            // Pausing first makes the Reproducir icon show, and playWhenReady then proves the tap
            // reached the player.
            vm.pauseVideo()
            compose.waitForIdle()
            showControls()
            compose.await("the play button") { shownIcon("Reproducir") }
            tapIcon("Reproducir")
            compose.waitForIdle()
            assertTrue(player.playWhenReady)
            val position = vm.playerState.value.currentPositionMs
            // A double tap at playerSpot, right of centre, must move currentPositionMs past the
            // position read before it.
            compose.onRoot().performTouchInput { doubleClick(playerSpot()) }
            compose.await("the +10 s seek") { vm.playerState.value.currentPositionMs > position }

            // 720p from the settings sheet.
            showControls()
            tapIcon("Calidad y velocidad")
            compose.await("the settings sheet") { shown("720p") }
            tap("720p")
            // The tap in the sheet must set selectedQuality in the player state.
            compose.await("720p") { vm.playerState.value.selectedQuality == VideoQuality.HD_720P }

            // Minimize leaves the mini player.
            showControls()
            tapIcon("Minimizar")
            // The mini player shows Cerrar while the watch screen's Suscribirse is gone.
            compose.await("the mini player") { shownIcon("Cerrar") && !shown("Suscribirse") }
        }
    }

    @Test
    fun aVideoWithoutCommentsShowsTheEmptyState() {
        // Picks the first catalogue video with no comments that is neither live nor a short.
        val video = catalogue.videos.first { it.comments.isEmpty() && !it.liveNow && "#shorts" !in it.title }
        launchFromManifest(shareText("https://youtu.be/${video.id}")).use {
            compose.await("the watch screen of ${video.id}") { shown(video.title) && shown("Suscribirse") }
            compose.await("the empty state") { shown(NO_COMMENTS_TEXT) }
        }
    }

    @Test
    fun anUnknownSharedVideoShowsThePlayersError() {
        // noExiste123 is not in the catalogue, so the watch screen must show its load error.
        launchFromManifest(shareText("https://youtu.be/noExiste123")).use {
            compose.await("the player's error") { shown("No se pudo cargar este video en este momento") }
        }
    }

    @Test
    fun authorOpensTheChannelPageWithItsVideosAndSubscribeListsIt() {
        val video = catalogue.videos.first { it.id == "golesClasic" }
        val channel = catalogue.channelOf(video)
        launchFromManifest(shareText("https://youtu.be/${video.id}")).use { scenario ->
            compose.await("the watch screen") { shown(video.title) && shown(channel.name) }
            tap(channel.name)
            // These are the channel's other non-short videos; one of them on screen, together with
            // the description, marks the channel page.
            val others = catalogue.videos.filter { it.channelId == channel.id && it.id != video.id && "#shorts" !in it.title }
            compose.await("the channel page") { shown(channel.description) && others.any { shown(it.title) } }
            tap("Suscribirse")
            compose.await("the subscription") { shown("Suscrito") }
            // Checked in the view model as well as through the Suscrito label.
            assertTrue(scenario.viewModel().subscribedChannels.value.any { it.id == channel.id })
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.await("the channel page to close") { !shown(channel.description) }
            tapIcon("Cerrar") // the mini player, which names the author too
            // Waits until no node names the channel, so neither the watch screen nor the mini
            // player is left.
            compose.await("the mini player to close") { !shown(channel.name) }
            tapIcon("Suscripciones")
            compose.await("the channel under Subscriptions") { shown(channel.name) }
        }
    }

    @Test
    fun shortsShowTheStandInsShortsLikeMarksAndLeavingReleasesThePlayer() {
        // Counts live threads named ExoPlayer:Playback, the name ExoPlayer gives each player's
        // playback thread. A rise means a player was built, and a fall means one was released.
        fun playbackThreads() = Thread.getAllStackTraces().keys.count { it.isAlive && it.name == "ExoPlayer:Playback" }
        val shorts = catalogue.videos.filter { "#shorts" in it.title }
        launchFromManifest().use {
            compose.await("Home") { shownIcon("Shorts") }
            // The baseline is taken on Home, so players from other screens are not counted.
            val outside = playbackThreads()
            tapIcon("Shorts")
            compose.await("a short") { shorts.any { shown(it.title) } }
            compose.await("the short's player") { playbackThreads() > outside }
            tap("Me gusta")
            compose.await("the like") { shown("Te gusta") }
            val first = shorts.first { shown(it.title) }
            // Swipes from 60% to 15% of the root height. If the root spans the 800 dp screen at 2
            // px per dp, that is from 960 to 240 px.
            compose.onRoot().performTouchInput { swipeUp(startY = height * 0.6f, endY = height * 0.15f) }
            compose.await("the next short") { shorts.any { it != first && shown(it.title) } && !shown(first.title) }
            tapIcon("Inicio")
            // The count falling back to the baseline shows that leaving Shorts released the
            // short's player.
            compose.await("the short's player to be released") { playbackThreads() <= outside }
        }
    }

    @Test
    fun aChannelClosedWhileItsDetailsLoadStaysClosed() {
        val video = catalogue.videos.first { it.id == "arepaQueso1" }
        val channel = catalogue.channelOf(video)
        // Holds answers to the channel's details until gate is counted down, while counting
        // requests and answers.
        val late = StandIns.hold("/api/v1/channels/${channel.id}")
        launchFromManifest(shareText("https://youtu.be/${video.id}")).use { scenario ->
            compose.await("the watch screen") { shown(video.title) && shown(channel.name) }
            tap(channel.name)
            // The page is open, and its details request has arrived but not been answered.
            compose.await("the channel page, loading") { shownIcon("Volver") && late.requests.get() > 0 }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            val vm = scenario.viewModel()
            compose.await("the channel page to close") { vm.openedChannel.value == null }
            // Answers the held request only after the page has closed.
            late.gate.countDown()
            compose.await("the late details") { late.answered.get() == late.requests.get() }
            // Runs queued work many times, so a late result would have had its chance to reopen
            // the channel.
            repeat(100) { idle() }
            compose.waitForIdle()
            assertNull(vm.openedChannel.value)
        }
    }

    @Test
    fun aShelfShortOpensShortsOnThatShort() {
        launchFromManifest().use { scenario ->
            val vm = scenario.viewModel()
            // Shorts load 1.2 s after the start: the clock is moved on while waiting.
            compose.await("the shorts shelf") { idle(); vm.shortsVideos.value.size >= 2 && vm.homeVideos.value.isNotEmpty() }
            // Takes the first two shorts. The second is tapped, so the first must not be the one
            // shown.
            val (first, tapped) = vm.shortsVideos.value
            // Scrolling the Home list to index 1 brings the shelf into composition.
            compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText(vm.homeVideos.value.first().title)))
                .performScrollToIndex(1)
            // The tile in the shelf, the feed's one horizontal list holding it (a card of the feed may show it too).
            val shelf = SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange) and hasAnyDescendant(hasText(tapped.title))
            compose.await("the tapped short on the shelf") { compose.onAllNodes(hasText(tapped.title) and hasAnyAncestor(shelf)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasText(tapped.title) and hasAnyAncestor(shelf)).performClick()
            // Me gusta marks the Shorts screen. Seeing the tapped title without the first proves
            // it opened on the tapped short.
            compose.await("Shorts on the tapped short") { shown("Me gusta") && shown(tapped.title) && !shown(first.title) }
        }
    }

    @Test
    fun aShortThatCannotPlayIsRetriedOnceNotForever() {
        // The stand-in knows no such video, so its DASH manifest answers 404 every time.
        val manifest = StandIns.hold("/api/manifest/dash/id/noExiste123").apply { gate.countDown() }
        launchFromManifest().use { scenario ->
            val vm = scenario.viewModel()
            compose.await("the shorts") { idle(); vm.shortsVideos.value.isNotEmpty() }
            vm.openShort(VideoItem(id = "noExiste123", title = "Short sin streams", author = "Nadie"))
            tapIcon("Shorts")
            compose.await("the short's manifest") { manifest.requests.get() > 0 }
            repeat(2000) { idle() }
            // After 2000 idle steps any retry has happened, so 1500 more must add no manifest
            // request.
            val settled = manifest.requests.get()
            repeat(1500) { idle() }
            assertEquals(settled, manifest.requests.get())
        }
    }
}
