/*
 * Launches the app through launchFromManifest and checks two things: a plain launch shows the
 * VideosMix login gate, and a link that arrives by ACTION_SEND or ACTION_VIEW waits in
 * pendingSharedYouTubeText while the gate is still shown. StandIns.start() runs before each test.
 */
package com.garvivo.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.garvivo.app.testing.StandIns
import com.garvivo.app.testing.launchFromManifest
import com.garvivo.app.testing.shareText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun standIns() = StandIns.start()

    @Test
    fun launcherActivityShowsTheGate() {
        launchFromManifest().use {
            compose.onNodeWithText("VideosMix").assertExists()
            compose.onNodeWithText("Contraseña").assertExists()
            compose.onNodeWithText("Ingresar a VideosMix").assertExists()
        }
    }

    @Test
    fun sharedAndViewedLinksAreHeldUntilTheGateOpens() {
        val shared = "https://youtu.be/abc123"
        val viewed = "https://www.youtube.com/watch?v=xyz"
        val send = shareText(shared)
        val view = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(viewed))
        // Each request gets its own launch, closed by use before the next one starts. Both the
        // shared text and the viewed URI must end up in the same field.
        for ((request, expected) in listOf(send to shared, view to viewed)) {
            launchFromManifest(request).use { scenario ->
                compose.onNodeWithText("Iniciar Sesión").assertExists()
                scenario.onActivity { assertEquals(expected, it.pendingSharedYouTubeText) }
            }
        }
    }
}
