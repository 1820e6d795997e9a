/*
 * Runs the app with showApp(tv = true) under a 960 by 540 dp landscape television configuration.
 * It checks the rail items, moves focus across the Home grid with D-pad keys and plays with the
 * center key. It then minimizes and closes the mini player. Focus is started through a semantics
 * action, since the test injects keys but never taps the grid.
 */
package com.garvivo.app.ui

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
import com.garvivo.app.testing.SessionService
import com.garvivo.app.testing.await
import com.garvivo.app.testing.showApp
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** GarviVoApp on a television with no touchscreen: the rail, the grid, D-pad and the mini player. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvLayoutTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val service = SessionService()

    /**
     * performKeyInput and pressKey are experimental test APIs, which is why the opt-in is needed.
     */
    @OptIn(ExperimentalTestApi::class)
    @Test fun gridTakesTheDpadAndCenterPlaysThenTheMiniPlayerCloses() {
        val (_, viewModel) = showApp(tv = true)
        compose.await { viewModel.homeVideos.value.size >= 2 }
        val (first, second) = viewModel.homeVideos.value
        compose.await { compose.onAllNodesWithText(first.title).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Explorar Videos").assertExists()
        compose.onNodeWithContentDescription("Biblioteca").assertExists()

        compose.onAllNodesWithText(first.title)[0].performSemanticsAction(SemanticsActions.RequestFocus)
        compose.onNode(isFocused()).assert(hasText(first.title))
        // DirectionRight moves focus from the first card to the second, so the grid lays the two
        // Home videos side by side.
        compose.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionRight) }
        compose.onNode(isFocused()).assert(hasText(second.title))
        // Center plays the focused card, which is the second video.
        compose.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionCenter) }
        compose.await { viewModel.playerState.value.currentVideo?.id == second.id }

        viewModel.minimizePlayer()
        // Waits for exactly one Cerrar node, since onNodeWithContentDescription fails when there
        // are none or several.
        compose.await { compose.onAllNodesWithContentDescription("Cerrar").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithContentDescription("Cerrar").performClick()
        compose.waitForIdle()
        assertNull(viewModel.playerState.value.currentVideo)
    }
}
