package com.garvivo.app.ui

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garvivo.app.GarviVoApplication
import com.garvivo.app.MainActivity
import com.garvivo.app.auth.TitoClientSession
import com.garvivo.app.data.model.VideoQuality
import com.garvivo.app.playback.VideoPlaybackService
import com.garvivo.app.testing.StandIns
import com.garvivo.app.testing.launchFromManifest
import com.garvivo.app.ui.screens.NO_COMMENTS_TEXT
import com.garvivo.app.ui.viewmodel.VideoViewModel
import com.google.gson.Gson
import org.junit.Assert.assertTrue
import androidx.media3.session.MediaSessionService
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import stubs.invidious.InvidiousCatalogue
import java.net.ServerSocket

/** The watch screen, Shorts and the channel page, used as a signed-in user against the stand-ins. */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class WatchScreensTest {
    // Effects resume on the test thread, as on the main thread of a device, not on OkHttp's.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val catalogue = InvidiousCatalogue.default()

    private lateinit var sessionService: ServiceController<VideoPlaybackService>

    @Before fun signIn() {
        StandIns.start()
        // Robolectric binds no service by itself: hand the session service's binder to bindService.
        val app = ApplicationProvider.getApplicationContext<Application>()
        sessionService = Robolectric.buildService(VideoPlaybackService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VideoPlaybackService::class.java),
            sessionService.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        // The licence stand-in refuses every verify; with nothing listening there, the verify
        // fails offline and the stored session stands.
        System.setProperty("garvivo.subscriptions", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        val now = System.currentTimeMillis()
        val session = TitoClientSession(
            "test-token", "tester", "Tester", "MENSUAL", 0, false, true, false,
            now + 86_400_000L, 1, false, "", "", now, now,
        )
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("tito_auth_video_prefs", Context.MODE_PRIVATE)
            .edit().putString("session_json", Gson().toJson(session)).commit()
        // The manager read its (then empty) store when the application started; read it again.
        val manager = GarviVoApplication.getInstance().subscriptionManager
        manager.javaClass.getDeclaredMethod("bootstrap").apply { isAccessible = true }.invoke(manager)
    }

    @After fun stopService() { sessionService.destroy() }

    private fun launch(request: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
        launchFromManifest(request)

    private fun ActivityScenario<MainActivity>.viewModel(): VideoViewModel {
        var vm: VideoViewModel? = null
        onActivity { vm = ViewModelProvider(it)[VideoViewModel::class.java] }
        return vm!!
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(what: String, condition: () -> Boolean) = try {
        compose.waitUntil(20_000) { condition() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("Timed out waiting for $what\n" + compose.onAllNodes(isRoot()).printToString(), e)
    }

    private fun shownIcon(description: String) =
        compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()

    /** Nodes drawn last are on top: the overlays come after the tab beneath them. */
    private fun tap(text: String) = compose.onAllNodesWithText(text).onLast().performClick()

    private fun tapIcon(description: String) = compose.onAllNodesWithContentDescription(description).onLast().performClick()

    /** A tap on the player brings back its controls once they have hidden. */
    private fun showControls() {
        if (!shownIcon("Minimizar")) compose.onRoot().performTouchInput { click(playerSpot()) }
        waitFor("the player controls") { shownIcon("Minimizar") }
    }

    /** In the right half of the 16:9 player, clear of its buttons. */
    private fun TouchInjectionScope.playerSpot() = Offset(360.dp.toPx(), 70.dp.toPx())

    @Test
    fun homeCardOpensTheWatchScreenWhosePlayerControlsAct() {
        launch().use { scenario ->
            val vm = scenario.viewModel()
            val home = catalogue.videos.filter { !it.liveNow }
            waitFor("a Home card") { home.any { shown(it.title) } }
            val video = home.first { shown(it.title) }
            compose.onAllNodesWithText(video.title).onFirst().performClick()

            // Title, comments (or their empty state) and recommendations.
            waitFor("the watch screen") { shown("Suscribirse") && shown("Compartir") }
            assertTrue(compose.onAllNodesWithText(video.title).fetchSemanticsNodes().size >= 2)
            val preview = video.comments.firstOrNull()?.content ?: NO_COMMENTS_TEXT
            waitFor("the comments") { shown(preview) }
            waitFor("recommendations") { vm.recommendedVideos.value.isNotEmpty() }
            compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Suscribirse")))
                .performScrollToIndex(4)
            val recommended = vm.recommendedVideos.value.first()
            waitFor("a recommended card") { shown(recommended.title) }

            // The play button reaches the player; a double tap on the right half seeks forward.
            val player = vm.playerManager.player
            vm.pauseVideo()
            compose.waitForIdle()
            showControls()
            waitFor("the play button") { shownIcon("Reproducir") }
            tapIcon("Reproducir")
            compose.waitForIdle()
            assertTrue(player.playWhenReady)
            val position = vm.playerState.value.currentPositionMs
            compose.onRoot().performTouchInput { doubleClick(playerSpot()) }
            waitFor("the +10 s seek") { vm.playerState.value.currentPositionMs > position }

            // 720p from the settings sheet.
            showControls()
            tapIcon("Calidad y velocidad")
            waitFor("the settings sheet") { shown("720p") }
            tap("720p")
            waitFor("720p") { vm.playerState.value.selectedQuality == VideoQuality.HD_720P }

            // Minimize leaves the mini player.
            showControls()
            tapIcon("Minimizar")
            waitFor("the mini player") { shownIcon("Cerrar") && !shown("Suscribirse") }
        }
    }

    @Test
    fun aVideoWithoutCommentsShowsTheEmptyState() {
        val video = catalogue.videos.first { it.comments.isEmpty() && !it.liveNow && "#shorts" !in it.title }
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://youtu.be/${video.id}")
        launch(share).use {
            waitFor("the watch screen of ${video.id}") { shown(video.title) && shown("Suscribirse") }
            waitFor("the empty state") { shown(NO_COMMENTS_TEXT) }
        }
    }

    @Test
    fun authorOpensTheChannelPageWithItsVideosAndSubscribeListsIt() {
        val video = catalogue.videos.first { it.id == "golesClasic" }
        val channel = catalogue.channelOf(video)
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://youtu.be/${video.id}")
        launch(share).use { scenario ->
            waitFor("the watch screen") { shown(video.title) && shown(channel.name) }
            tap(channel.name)
            val others = catalogue.videos.filter { it.channelId == channel.id && it.id != video.id && "#shorts" !in it.title }
            waitFor("the channel page") { shown(channel.description) && others.any { shown(it.title) } }
            tap("Suscribirse")
            waitFor("the subscription") { shown("Suscrito") }
            assertTrue(scenario.viewModel().subscribedChannels.value.any { it.id == channel.id })
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("the channel page to close") { !shown(channel.description) }
            tapIcon("Cerrar") // the mini player, which names the author too
            waitFor("the mini player to close") { !shown(channel.name) }
            tapIcon("Suscripciones")
            waitFor("the channel under Subscriptions") { shown(channel.name) }
        }
    }

    @Test
    fun shortsShowTheStandInsShortsLikeMarksAndLeavingReleasesThePlayer() {
        fun playbackThreads() = Thread.getAllStackTraces().keys.count { it.isAlive && it.name == "ExoPlayer:Playback" }
        val shorts = catalogue.videos.filter { "#shorts" in it.title }
        launch().use {
            waitFor("Home") { shownIcon("Shorts") }
            val outside = playbackThreads()
            tapIcon("Shorts")
            waitFor("a short") { shorts.any { shown(it.title) } }
            waitFor("the short's player") { playbackThreads() > outside }
            tap("Me gusta")
            waitFor("the like") { shown("Te gusta") }
            val first = shorts.first { shown(it.title) }
            compose.onRoot().performTouchInput { swipeUp(startY = height * 0.6f, endY = height * 0.15f) }
            waitFor("the next short") { shorts.any { it != first && shown(it.title) } && !shown(first.title) }
            tapIcon("Inicio")
            waitFor("the short's player to be released") { playbackThreads() <= outside }
        }
    }
}
