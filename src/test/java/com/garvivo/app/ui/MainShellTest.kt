/*
 * Checks the phone shell against the Invidious requests that StandIns records. Home lists
 * catalogue titles, the Tendencias chip swaps the feed, and scrolling to its end asks for another
 * page. The card menu saves to Ver más tarde, and search opens, submits, filters and closes. Each
 * test calls StandIns.start before showApp and waits for a non-empty Home feed; checks combine
 * VideoViewModel flows, request paths, counts of exact on-screen text and Robolectric's latest
 * toast.
 */
package com.garvivo.app.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import com.garvivo.app.testing.StandIns
import com.garvivo.app.testing.await
import com.garvivo.app.testing.showApp
import com.garvivo.app.ui.viewmodel.VideoViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The phone shell that GarviVoApp shows behind the gate, fed by the Invidious stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var activity: ComponentActivity
    private lateinit var viewModel: VideoViewModel

    @Before fun openHome() {
        StandIns.start()
        showApp().let { (a, vm) -> activity = a; viewModel = vm }
        compose.await { viewModel.homeVideos.value.isNotEmpty() }
    }

    /**
     * Counts the merged nodes whose whole text equals text; shown is simply count > 0.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun shown(text: String) = count(text) > 0

    /** Video searches sent to the stand-in (Shorts refreshes search "#shorts" topics). */
    private fun searches() = StandIns.invidious.requests.count { it.startsWith("/api/v1/search?") && "q=%23shorts" !in it }

    @Test fun homeListsTheStandInsVideosAndTrendingChangesThem() {
        val catalogue = StandIns.invidious.catalogue.videos.map { it.title }.toSet()
        val popular = viewModel.homeVideos.value
        assertTrue(popular.all { it.title in catalogue })
        compose.await { shown(popular.first().title) }

        compose.onNodeWithText("Tendencias").performClick()
        // The wait needs the list to change and loading to end, so trending is read only once it
        // has settled.
        compose.await { viewModel.homeVideos.value != popular && !viewModel.isLoadingHome.value }
        val trending = viewModel.homeVideos.value
        assertEquals("trending", viewModel.selectedCategory.value.id)
        // Passes only if the two id lists differ in content or in order.
        assertNotEquals(popular.map { it.id }, trending.map { it.id })
        compose.await { shown(trending.first().title) }

        // Scrolling to the end asks the stand-in for the next page.
        val searched = searches()
        // The scrollable node holding trending's first title is scrolled to index trending.size -
        // 1, its last item. The next page counts as one more request in searches, and the wait
        // also needs isLoadingMoreHome back at false.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText(trending.first().title)))
            .performScrollToIndex(trending.size - 1)
        compose.await { searches() > searched && !viewModel.isLoadingMoreHome.value }
    }

    @Test fun moreSavesToWatchLaterAndLibraryListsIt() {
        val first = viewModel.homeVideos.value.first()
        compose.await { shown(first.title) }
        compose.onAllNodesWithContentDescription("Más opciones")[0].performClick()
        compose.onNodeWithText("Guardar en Ver más tarde").performClick()
        compose.waitForIdle()
        // ShadowToast gives the text of the most recent toast the app showed.
        assertEquals("Guardado en Ver más tarde", ShadowToast.getTextOfLatestToast())
        assertFalse(shown("Guardar en Ver más tarde"))

        compose.onNodeWithText("Tú").performClick()
        compose.onNodeWithText("Ver más tarde (1)").performClick()
        compose.await { shown(first.title) }
    }

    @Test fun searchSubmitsFiltersShortOnesAndBackCloses() {
        // The test expects a goles search to return both titles, and only short to pass the Cortos
        // filter.
        val long = "Resumen y goles: Nacional vs Millonarios | Liga colombiana"
        val short = "Golazo de chilena en el último minuto #shorts"
        // The home feed under the overlay may show the long video too.
        compose.waitForIdle()
        // These are copies of long already on screen, such as on Home beneath the overlay. Later
        // counts are compared with this, so only search results change them.
        val underneath = count(long)
        compose.onAllNodesWithContentDescription("Buscar")[0].performClick()
        compose.await { viewModel.isSearchOpen.value && shown("Búsquedas sugeridas") }

        // An empty query submits nothing.
        val before = searches()
        // Submitting the still-empty field must neither mark a search as submitted nor send a
        // request.
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitForIdle()
        assertFalse(viewModel.hasSubmittedSearch.value)
        assertEquals(before, searches())

        compose.onNode(hasSetTextAction()).performTextInput("goles")
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.await { viewModel.searchResults.value.isNotEmpty() && !viewModel.isSearching.value }
        // The query shows up as q=goles in a recorded /api/v1/search? path.
        assertTrue(StandIns.invidious.requests.any { it.startsWith("/api/v1/search?") && "q=goles" in it })
        compose.await { count(long) > underneath }

        compose.onNodeWithText("Cortos (<4 min)").performClick()
        compose.await { shown(short) }
        // Under Cortos (<4 min) the long video drops out of the results, so its count falls back
        // to the copies beneath.
        assertEquals(underneath, count(long))

        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        assertFalse(viewModel.isSearchOpen.value)
        // Back closes search, and no text field remains once the overlay leaves.
        compose.await { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
    }
}
