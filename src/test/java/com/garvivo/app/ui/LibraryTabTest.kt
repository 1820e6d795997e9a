/*
 * Drives the phone app under Robolectric from the Home feed that showApp opens. Tests play, like,
 * download and subscribe through the UI, then check VideoViewModel's flows and the Spanish text on
 * screen. Setup waits for at least two Home videos, because the history test destructures two and
 * play finds the Home list by its first title. shown checks the merged tree once, while waitShown
 * keeps checking through compose.await. play taps a title, waits until the player holds it, and
 * minimizes it, so later steps meet the mini player.
 */
package com.garvivo.app.ui

import androidx.activity.ComponentActivity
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
import com.garvivo.app.testing.SessionService
import com.garvivo.app.testing.StandIns
import com.garvivo.app.testing.await
import com.garvivo.app.testing.showApp
import com.garvivo.app.ui.viewmodel.VideoViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The phone's Tú (library) and Suscripciones tabs and its mini player, fed by the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class LibraryTabTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val service = SessionService()
    private lateinit var activity: ComponentActivity
    /**
     * Both are set in openHome from the pair that showApp returns, and every test reads them.
     */
    private lateinit var viewModel: VideoViewModel

    @Before fun openHome() {
        showApp().let { (a, vm) -> activity = a; viewModel = vm }
        compose.await { viewModel.homeVideos.value.size >= 2 }
    }

    /**
     * Checks for an exact, whole-text match without waiting; it is true if any node carries the
     * text.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitShown(text: String) = compose.await(text) { shown(text) }

    private fun play(title: String) {
        compose.waitForIdle()
        // The scrollable node is chosen as the one holding the first Home title, so this scrolls
        // the Home feed until a node with the wanted title is composed.
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText(viewModel.homeVideos.value[0].title)))
            .performScrollToNode(hasText(title))
        // Taking [0] avoids the failure that onNodeWithText raises when a title matches more than
        // one node.
        compose.onAllNodesWithText(title)[0].performClick()
        compose.await { viewModel.playerState.value.currentVideo?.title == title }
        viewModel.minimizePlayer()
        compose.waitForIdle()
    }

    @Test fun miniPlayerExpandsAndClosesAndHistoryShowsBothVideos() {
        val (a, b) = viewModel.homeVideos.value
        play(a.title)
        // Searched in the unmerged tree, so the arrow's own text node is found even where its
        // clickable parent merges its children's semantics.
        compose.onNodeWithText("↑", useUnmergedTree = true).performClick()
        compose.waitForIdle()
        assertFalse(viewModel.playerState.value.isMinimized)
        viewModel.minimizePlayer()
        play(b.title)
        // B was played after A, so the mini player can go back to A.
        compose.onNodeWithContentDescription("Anterior").assertIsEnabled()
        compose.onNodeWithContentDescription("Cerrar").performClick()
        compose.waitForIdle()
        // Cerrar clears the current video, rather than only hiding the mini player.
        assertNull(viewModel.playerState.value.currentVideo)

        compose.onNodeWithText("Tú").performClick()
        waitShown("Historial")
        waitShown(a.title)
        waitShown(b.title)
    }

    @Test fun eachEmptyChipShowsItsNotice() {
        compose.onNodeWithText("Tú").performClick()
        // Descargas is the section shown on opening Tú, so its notice is checked without a chip
        // tap. With nothing saved, each chip's count reads 0.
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
        // The first card's menu is opened once for Me gusta and again for Descargar.
        compose.onAllNodesWithContentDescription("Más opciones")[0].performClick()
        compose.onNodeWithText("Me gusta").performClick()
        compose.onAllNodesWithContentDescription("Más opciones")[0].performClick()
        compose.onNodeWithText("Descargar").performClick()
        // A 30_000 ms timeout is passed for the download, and the wait ends once downloadedVideos
        // has an entry.
        compose.await("the download", 30_000) { viewModel.downloadedVideos.value.isNotEmpty() }

        compose.onNodeWithText("Tú").performClick()
        compose.onNodeWithText("Me gusta (1)").performClick()
        waitShown(first.title)
        // The offline shortcut reopens Descargas while Library already shows another section.
        compose.onNodeWithContentDescription("Contenido sin conexión").performClick()
        waitShown("Descargas (1)")
        compose.onNodeWithContentDescription("Eliminar descarga").performClick()
        // Deleting takes the chip's count from 1 back to 0 and brings back the empty notice.
        waitShown("Descargas (0)")
        waitShown("Los videos que descargues aparecerán aquí")
    }

    @Test fun subscriptionsShowTheSubscribedChannelsVideos() {
        val first = viewModel.homeVideos.value.first()
        // These are the titles of all catalogue videos whose channelId equals the first video's
        // authorId. Any one of them under Suscripciones shows that the feed draws on the
        // subscribed channel.
        val channelTitles = StandIns.invidious.catalogue.videos
            .filter { it.channelId == first.authorId }.map { it.title }
        waitShown(first.title)
        compose.onAllNodesWithContentDescription("Más opciones")[0].performClick()
        compose.onNodeWithText("Ir al canal").performClick()
        compose.await { shown("Suscribirse") }
        compose.onNodeWithText("Suscribirse").performClick()
        compose.await { viewModel.subscribedChannels.value.any { it.id == first.authorId } }
        activity.onBackPressedDispatcher.onBackPressed()

        compose.onNodeWithText("Suscripciones").performClick()
        compose.await { channelTitles.any { shown(it) } }
        // With one subscription, the recommended-channels prompt must be gone.
        assertFalse(shown("Canales recomendados • Suscríbete para seguirlos"))
        waitShown(first.author)
    }
}
