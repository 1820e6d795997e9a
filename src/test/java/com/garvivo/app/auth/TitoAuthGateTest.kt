/*
 * Tests the login gate in two ways. The first goes through a manifest launch with real clicks and
 * counts requests on StandIns.licence. The others draw the blocked card and the account dialog
 * straight into a bare ComponentActivity, driven by a TitoSubscriptionManager built over a session
 * written in advance. The prefs file lets tests confirm that "session_json" is removed after a
 * logout or a refused verify.
 */
package com.garvivo.app.auth

import android.content.Context
import android.view.KeyEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.core.app.ApplicationProvider
import com.garvivo.app.testing.StandIns
import com.garvivo.app.testing.await
import com.garvivo.app.testing.launchFromManifest
import com.garvivo.app.testing.storeSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TitoAuthGateTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun standIns() = StandIns.start()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences("tito_auth_video_prefs", Context.MODE_PRIVATE)

    @Test
    fun gateSendsCredentialsAndShowsTheRefusal() {
        launchFromManifest().use {
            // The count is taken before any click, so later comparisons measure only this test's
            // requests.
            val requests = StandIns.licence.authRequests.get()
            compose.onNodeWithText("Ingresar a VideosMix").performClick()
            compose.onNodeWithText("Ingresa tu usuario y contraseña.").assertExists()
            // Submitting with empty fields shows the message on the device and sends nothing, so
            // the count is unchanged.
            assertEquals(requests, StandIns.licence.authRequests.get())

            // Fields are found by tree order: index 0 is the user name and index 1 is the
            // password.
            val fields = compose.onAllNodes(hasSetTextAction())
            fields[0].performTextInput("ana")
            // A hardware keyboard's space types into the focused field; it is no play/pause key there.
            it.onActivity { activity ->
                for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) activity.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_SPACE))
            }
            // "ana" plus the dispatched space gives "ana ".
            fields[0].assert(hasText("ana "))
            fields[1].performTextInput("secreta")
            // The button is scrolled into view before the click, since the typing may have moved
            // it off screen.
            compose.onNodeWithText("Ingresar a VideosMix").performScrollTo().performClick()
            compose.await { compose.onAllNodes(hasText("Usuario o contraseña incorrectos.")).fetchSemanticsNodes().isNotEmpty() }
            // The filled-in submit sends exactly one auth request.
            assertEquals(requests + 1, StandIns.licence.authRequests.get())
        }
    }

    /**
     * The session is stored first, so the manager reads it during construction. The result of
     * storeSession is discarded by let.
     */
    private fun managerWithStoredSession(days: Int, apps: String) =
        storeSession(days = days, apps = apps).let { TitoSubscriptionManager(context, "video") }

    /**
     * Builds a plain activity through setup() and sets the composable directly, skipping the
     * manifest launch and the gate's own state.
     */
    private fun show(content: @Composable () -> Unit) =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)

    @Test
    fun storedSessionWithoutTheAppShowsTheBlockedCard() {
        val manager = managerWithStoredSession(10, """{"music":true}""")
        // The apps JSON has no "video" entry, so the manager for "video" starts out Blocked.
        val blocked = manager.authState.value as TitoAuthState.Blocked
        show { TitoAuthGateScreen("VideosMix", "", blocked, false, { _, _ -> }, manager::verifyNow, manager::logout) }
        compose.onNodeWithText("Aplicación No Incluida").assertExists()
        compose.onNodeWithText("Ana Pérez (@ana)").assertExists()
        compose.onNodeWithText("Tu suscripción actual no incluye acceso a esta aplicación.").assertExists()
        // "Cambiar cuenta" is wired to logout here, which is why the state becomes LoginRequired
        // and the stored session is cleared.
        compose.onNodeWithText("Cambiar cuenta").performClick()
        assertTrue(manager.authState.value is TitoAuthState.LoginRequired)
        assertNull(prefs.getString("session_json", null))
    }

    @Test
    fun accountDialogBehindTheGate() {
        val manager = managerWithStoredSession(10, """{"music":true,"video":true}""")
        val session = (manager.authState.value as TitoAuthState.Authenticated).session

        // The dismiss callback clears this flag, which takes the dialog out of composition, so
        // "Cerrar sesión" can be checked as gone.
        val open = mutableStateOf(true)
        show {
            if (open.value) {
                TitoAccountStatusDialog("VideosMix", session, { open.value = false }, manager::verifyNow, manager::logout)
            }
        }
        compose.onNodeWithText("Ana Pérez (@ana)").assertExists()
        compose.onNodeWithText("Plan: Mensual").assertExists()
        compose.onNodeWithText("Apps activas: TitoMusic • GarviVo").assertExists()
        // The "10 día(s)" comes from days = 10 given to storeSession.
        compose.onNodeWithText("Vence: ${session.formattedExpiry()} (10 día(s) restantes)").assertExists()

        // The verify on start asks the stand-in, which refuses: the stored session is dropped.
        compose.await { manager.authState.value is TitoAuthState.LoginRequired }
        assertEquals("Tu sesión no es válida. Inicia sesión nuevamente.",
            (manager.authState.value as TitoAuthState.LoginRequired).errorMessage)
        assertNull(prefs.getString("session_json", null))

        compose.onNodeWithText("Cerrar sesión").performClick()
        compose.onNodeWithText("Cerrar sesión").assertDoesNotExist()
        // Logging out leaves a LoginRequired with its default message, replacing the error message
        // the refused verify had set.
        assertEquals(TitoAuthState.LoginRequired(), manager.authState.value)
    }
}
