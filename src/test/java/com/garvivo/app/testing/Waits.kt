package com.garvivo.app.testing

import android.os.Looper
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.printToString
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Waits with the main looper running, where the view model's coroutines resume (waitUntil alone
 * does not run it); a timeout names [what] and prints the screen.
 */
fun ComposeTestRule.await(what: String = "the condition", timeoutMs: Long = 20_000, condition: () -> Boolean) = try {
    waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }
} catch (e: ComposeTimeoutException) {
    throw AssertionError("Timed out waiting for $what\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e)
}

/** Advances Robolectric's clock, which runs the main looper and drives the player's playback thread. */
fun idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    Thread.sleep(2)
}

/** Waits without a screen, idling as above; a timeout names [what]. */
fun waitFor(timeoutMs: Long = 20_000, what: () -> Any = { "the condition" }, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for ${what()}" }
        idle()
    }
}
