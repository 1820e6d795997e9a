package com.garvivo.app.cast

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.fragment.app.FragmentActivity
import androidx.mediarouter.app.MediaRouteChooserDialogFragment
import androidx.test.core.app.ApplicationProvider
import com.garvivo.app.GarviVoApp
import com.garvivo.app.R
import com.garvivo.app.testing.StandIns
import com.garvivo.app.ui.theme.GarviVoTheme
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.tv.StandInLounge
import stubs.tv.StandInTv

/** The cast sheet as the top bar opens it: the TV it finds, connecting, the TV-code field and the Google Cast shortcut. */
@RunWith(RobolectricTestRunner::class)
class CastSheetTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val tv = StandInTv().start()
    private val lounge = StandInLounge().start()
    private val settings = tv.settings() + mapOf("garvivo.tv.lounge" to lounge.origin)

    @After fun tearDown() {
        settings.keys.forEach { System.clearProperty(it) }
        tv.close()
        lounge.close()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun theSheetListsTheTvConnectsItAndRefusesAWrongCode() {
        StandIns.start()
        settings.forEach { (k, v) -> System.setProperty(k, v) }
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
        // The app's theme, as MainActivity has it from the manifest.
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        controller.get().setTheme(R.style.Theme_GarviVo)
        val activity = controller.setup().get()
        activity.setContent { GarviVoTheme { GarviVoApp() } }

        compose.onNodeWithContentDescription("Transmitir a TV").performClick()
        compose.waitUntil(30_000) { shown("Stand-in TV") }
        compose.onNodeWithText("Stand-in TV").performClick()
        compose.waitUntil(10_000) { shown("CONECTADA") }

        compose.onNode(isToggleable() and hasAnySibling(hasText("Enviar video nativo a YouTube TV (sin web)")))
            .performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("000 000 000 000")
        compose.onNodeWithText("Vincular").performClick()
        compose.waitUntil(10_000) {
            shown("Código de TV incorrecto o vencido. Revisa el código que muestra YouTube en tu TV.")
        }

        // The Google Cast shortcut opens the system's chooser, asking for the Cast receiver's routes.
        // (Robolectric clears the platform router's shared state after each test, while androidx's
        // router keeps the platform router it found first; a new one sets that state up again.)
        app.getSystemService(android.content.Context.MEDIA_ROUTER_SERVICE)
        compose.onNodeWithText("Google Cast").performScrollTo().performClick()
        compose.waitForIdle()
        val chooser = activity.supportFragmentManager.fragments.filterIsInstance<MediaRouteChooserDialogFragment>().single()
        assertFalse(chooser.routeSelector.isEmpty)
    }
}
