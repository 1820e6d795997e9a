package com.garvivo.app.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.garvivo.app.GarviVoApp
import com.garvivo.app.playback.VideoPlaybackService
import com.garvivo.app.testing.StandIns
import com.garvivo.app.ui.theme.GarviVoTheme
import com.garvivo.app.ui.viewmodel.VideoViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf

/** The phone's Tú (library) and Suscripciones tabs and its mini player, fed by the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class LibraryTabTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var service: ServiceController<VideoPlaybackService>
    private lateinit var activity: ComponentActivity
    private lateinit var viewModel: VideoViewModel

    @Before fun openHome() {
        StandIns.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Robolectric binds no service by itself: hand the session service's binder to bindService.
        service = Robolectric.buildService(VideoPlaybackService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VideoPlaybackService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { GarviVoTheme { GarviVoApp() } }
        viewModel = ViewModelProvider(activity)[VideoViewModel::class.java]
        await(20_000) { viewModel.homeVideos.value.size >= 2 }
    }

    /** Waits with the main looper running, where the view model's coroutines resume. */
    private fun await(ms: Long, condition: () -> Boolean) =
        compose.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @After fun stopService() { service.destroy() }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitShown(text: String) = await(10_000) { shown(text) }

    private fun play(title: String) {
        compose.waitForIdle()
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText(viewModel.homeVideos.value[0].title)))
            .performScrollToNode(hasText(title))
        compose.onAllNodesWithText(title)[0].performClick()
        await(10_000) { viewModel.playerState.value.currentVideo?.title == title }
        viewModel.minimizePlayer()
        compose.waitForIdle()
    }

    @Test fun miniPlayerExpandsAndClosesAndHistoryShowsBothVideos() {
        val (a, b) = viewModel.homeVideos.value
        play(a.title)
        compose.onNodeWithText("↑", useUnmergedTree = true).performClick()
        compose.waitForIdle()
        assertFalse(viewModel.playerState.value.isMinimized)
        viewModel.minimizePlayer()
        play(b.title)
        // B was played after A, so the mini player can go back to A.
        compose.onNodeWithContentDescription("Anterior").assertIsEnabled()
        compose.onNodeWithContentDescription("Cerrar").performClick()
        compose.waitForIdle()
        assertNull(viewModel.playerState.value.currentVideo)

        compose.onNodeWithText("Tú").performClick()
        waitShown("Historial")
        waitShown(a.title)
        waitShown(b.title)
    }

    @Test fun eachEmptyChipShowsItsNotice() {
        compose.onNodeWithText("Tú").performClick()
        waitShown("Descargas (0)")
        assertEquals(true, shown("Los videos que descargues aparecerán aquí"))
        compose.onNodeWithText("Ver más tarde (0)").performClick()
        waitShown("Guarda videos para ver más tarde y aparecerán aquí")
        compose.onNodeWithText("Me gusta (0)").performClick()
        waitShown("Los videos que te gusten aparecerán aquí")
    }

    @Test fun meGustaListsALikeAndDescargasAFinishedDownloadWithDelete() {
        val first = viewModel.homeVideos.value.first()
        waitShown(first.title)
        compose.onAllNodesWithContentDescription("Más opciones")[0].performClick()
        compose.onNodeWithText("Me gusta").performClick()
        compose.onAllNodesWithContentDescription("Más opciones")[0].performClick()
        compose.onNodeWithText("Descargar").performClick()
        await(30_000) { viewModel.downloadedVideos.value.isNotEmpty() }

        compose.onNodeWithText("Tú").performClick()
        compose.onNodeWithText("Me gusta (1)").performClick()
        waitShown(first.title)
        // The offline shortcut reopens Descargas while Library already shows another section.
        compose.onNodeWithContentDescription("Contenido sin conexión").performClick()
        waitShown("Descargas (1)")
        compose.onNodeWithContentDescription("Eliminar descarga").performClick()
        waitShown("Descargas (0)")
        waitShown("Los videos que descargues aparecerán aquí")
    }

    @Test fun subscriptionsShowTheSubscribedChannelsVideos() {
        val first = viewModel.homeVideos.value.first()
        val channelTitles = StandIns.invidious.catalogue.videos
            .filter { it.channelId == first.authorId }.map { it.title }
        waitShown(first.title)
        compose.onAllNodesWithContentDescription("Más opciones")[0].performClick()
        compose.onNodeWithText("Ir al canal").performClick()
        await(10_000) { shown("Suscribirse") }
        compose.onNodeWithText("Suscribirse").performClick()
        await(10_000) { viewModel.subscribedChannels.value.any { it.id == first.authorId } }
        activity.onBackPressedDispatcher.onBackPressed()

        compose.onNodeWithText("Suscripciones").performClick()
        await(20_000) { channelTitles.any { shown(it) } }
        assertFalse(shown("Canales recomendados • Suscríbete para seguirlos"))
        waitShown(first.author)
    }
}
