package com.garvivo.app.ui

import android.app.Application
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.garvivo.app.GarviVoApp
import com.garvivo.app.testing.StandIns
import com.garvivo.app.ui.theme.GarviVoTheme
import com.garvivo.app.ui.viewmodel.VideoViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The phone shell that GarviVoApp shows behind the gate, fed by the Invidious stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var activity: ComponentActivity
    private lateinit var viewModel: VideoViewModel

    @Before fun openHome() {
        StandIns.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { GarviVoTheme { GarviVoApp() } }
        viewModel = ViewModelProvider(activity)[VideoViewModel::class.java]
        waitFor { viewModel.homeVideos.value.isNotEmpty() }
    }

    /** Lets the main looper run what the stand-in's answers posted, until [condition] holds. */
    private fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Video searches sent to the stand-in (Shorts refreshes search "#shorts" topics). */
    private fun searches() = StandIns.invidious.requests.count { it.startsWith("/api/v1/search?") && "q=%23shorts" !in it }

    @Test fun homeListsTheStandInsVideosAndTrendingChangesThem() {
        val catalogue = StandIns.invidious.catalogue.videos.map { it.title }.toSet()
        val popular = viewModel.homeVideos.value
        assertTrue(popular.all { it.title in catalogue })
        waitFor(5_000) { shown(popular.first().title) }

        compose.onNodeWithText("Tendencias").performClick()
        waitFor(20_000) { viewModel.homeVideos.value != popular && !viewModel.isLoadingHome.value }
        val trending = viewModel.homeVideos.value
        assertEquals("trending", viewModel.selectedCategory.value.id)
        assertNotEquals(popular.map { it.id }, trending.map { it.id })
        waitFor(5_000) { shown(trending.first().title) }

        // Scrolling to the end asks the stand-in for the next page.
        val searched = searches()
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText(trending.first().title)))
            .performScrollToIndex(trending.size - 1)
        waitFor { searches() > searched && !viewModel.isLoadingMoreHome.value }
    }

    @Test fun moreSavesToWatchLaterAndLibraryListsIt() {
        val first = viewModel.homeVideos.value.first()
        waitFor(5_000) { shown(first.title) }
        compose.onAllNodesWithContentDescription("Más opciones")[0].performClick()
        compose.onNodeWithText("Guardar en Ver más tarde").performClick()
        compose.waitForIdle()
        assertEquals("Guardado en Ver más tarde", ShadowToast.getTextOfLatestToast())
        assertFalse(shown("Guardar en Ver más tarde"))

        compose.onNodeWithText("Tú").performClick()
        compose.onNodeWithText("Ver más tarde (1)").performClick()
        waitFor(5_000) { shown(first.title) }
    }

    @Test fun searchSubmitsFiltersShortOnesAndBackCloses() {
        compose.onAllNodesWithContentDescription("Buscar")[0].performClick()
        waitFor(5_000) { viewModel.isSearchOpen.value && shown("Búsquedas sugeridas") }

        // An empty query submits nothing.
        val before = searches()
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitForIdle()
        assertFalse(viewModel.hasSubmittedSearch.value)
        assertEquals(before, searches())

        compose.onNode(hasSetTextAction()).performTextInput("goles")
        compose.onNode(hasSetTextAction()).performImeAction()
        waitFor(20_000) { viewModel.searchResults.value.isNotEmpty() && !viewModel.isSearching.value }
        assertTrue(StandIns.invidious.requests.any { it.startsWith("/api/v1/search?") && "q=goles" in it })
        val long = "Resumen y goles: Nacional vs Millonarios | Liga colombiana"
        val short = "Golazo de chilena en el último minuto #shorts"
        waitFor(5_000) { shown(long) }

        compose.onNodeWithText("Cortos (<4 min)").performClick()
        waitFor(5_000) { shown(short) }
        assertFalse(shown(long))

        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        assertFalse(viewModel.isSearchOpen.value)
        waitFor(5_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
    }
}
