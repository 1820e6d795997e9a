package com.garvivo.app.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.garvivo.app.GarviVoApp
import com.garvivo.app.playback.VideoPlaybackService
import com.garvivo.app.testing.StandIns
import com.garvivo.app.ui.theme.GarviVoTheme
import com.garvivo.app.ui.viewmodel.VideoViewModel
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** GarviVoApp on a television with no touchscreen: the rail, the grid, D-pad and the mini player. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvLayoutTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var service: ServiceController<VideoPlaybackService>

    /** Waits with the main looper running, where the view model's coroutines resume. */
    private fun await(ms: Long, condition: () -> Boolean) =
        compose.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @After fun stopService() { service.destroy() }

    @OptIn(ExperimentalTestApi::class)
    @Test fun gridTakesTheDpadAndCenterPlaysThenTheMiniPlayerCloses() {
        StandIns.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Robolectric binds no service by itself: hand the session service's binder to bindService.
        service = Robolectric.buildService(VideoPlaybackService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VideoPlaybackService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { GarviVoTheme { GarviVoApp() } }
        val viewModel = ViewModelProvider(activity)[VideoViewModel::class.java]
        await(20_000) { viewModel.homeVideos.value.size >= 2 }
        val (first, second) = viewModel.homeVideos.value
        await(10_000) { compose.onAllNodesWithText(first.title).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Explorar Videos").assertExists()
        compose.onNodeWithContentDescription("Biblioteca").assertExists()

        compose.onAllNodesWithText(first.title)[0].performSemanticsAction(SemanticsActions.RequestFocus)
        compose.onNode(isFocused()).assert(hasText(first.title))
        compose.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionRight) }
        compose.onNode(isFocused()).assert(hasText(second.title))
        compose.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionCenter) }
        await(10_000) { viewModel.playerState.value.currentVideo?.id == second.id }

        viewModel.minimizePlayer()
        await(10_000) { compose.onAllNodesWithContentDescription("Cerrar").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithContentDescription("Cerrar").performClick()
        compose.waitForIdle()
        assertNull(viewModel.playerState.value.currentVideo)
    }
}
