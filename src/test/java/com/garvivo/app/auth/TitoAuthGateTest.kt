package com.garvivo.app.auth

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.core.app.ApplicationProvider
import com.garvivo.app.testing.StandIns
import com.garvivo.app.testing.launchFromManifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out " + com.garvivo.app.GarviVoApplication.getInstance().subscriptionManager.authState.value + " " + com.garvivo.app.GarviVoApplication.getInstance().subscriptionManager.isBusy.value + " req=" + StandIns.licence.authRequests.get() }
            Thread.sleep(50)
        }
    }

    @Test
    fun gateSendsCredentialsAndShowsTheRefusal() {
        launchFromManifest(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).use {
            val requests = StandIns.licence.authRequests.get()
            compose.onNodeWithText("Ingresar a VideosMix").performClick()
            compose.onNodeWithText("Ingresa tu usuario y contraseña.").assertExists()
            assertEquals(requests, StandIns.licence.authRequests.get())

            val fields = compose.onAllNodes(hasSetTextAction())
            fields[0].performTextInput("ana")
            fields[1].performTextInput("secreta")
            println("FIELDS " + fields.fetchSemanticsNodes().map { it.config })
            compose.onNodeWithText("Ingresar a VideosMix").performClick()
            waitFor { compose.onAllNodes(hasText("Usuario o contraseña incorrectos.")).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(requests + 1, StandIns.licence.authRequests.get())
        }
    }

    @Test
    fun accountDialogBehindTheGate() {
        // A session of the test's own: the stand-in never issues one.
        val context = ApplicationProvider.getApplicationContext<Context>()
        val expiresAt = System.currentTimeMillis() + 10 * 86_400_000L
        val own = TitoAuthProtocol.parseSuccessPayload(
            """{"ok":true,"token":"test-own","client":{"username":"ana","fullName":"Ana Pérez","planType":"MENSUAL",
            "expiresAt":$expiresAt,"daysRemaining":10,"apps":{"music":true,"video":true}}}"""
        )!!
        val prefs = context.getSharedPreferences("tito_auth_video_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("session_json", com.google.gson.Gson().toJson(own)).commit()
        val manager = TitoSubscriptionManager(context, "video")
        val session = (manager.authState.value as TitoAuthState.Authenticated).session

        val open = mutableStateOf(true)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            if (open.value) {
                TitoAccountStatusDialog("VideosMix", session, { open.value = false }, manager::verifyNow, manager::logout)
            }
        }
        compose.onNodeWithText("Ana Pérez (@ana)").assertExists()
        compose.onNodeWithText("Plan: Mensual").assertExists()
        compose.onNodeWithText("Apps activas: TitoMusic • GarviVo").assertExists()
        compose.onNodeWithText("Vence: ${session.formattedExpiry()} (10 día(s) restantes)").assertExists()

        // The verify on start asks the stand-in, which refuses: the stored session is dropped.
        waitFor { manager.authState.value is TitoAuthState.LoginRequired }
        assertEquals("Tu sesión no es válida. Inicia sesión nuevamente.",
            (manager.authState.value as TitoAuthState.LoginRequired).errorMessage)
        assertNull(prefs.getString("session_json", null))

        compose.onNodeWithText("Cerrar sesión").performClick()
        compose.onNodeWithText("Cerrar sesión").assertDoesNotExist()
        assertEquals(TitoAuthState.LoginRequired(), manager.authState.value)
    }
}
