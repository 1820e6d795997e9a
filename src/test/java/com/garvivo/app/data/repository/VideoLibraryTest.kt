/*
 * Exercises the application's VideoLibraryManager. It checks that likes, watch-later and history
 * survive in preferences by reading them back through a second manager. It then checks cloud
 * merging: a push stands for another device, followed by a VideoCloudSyncManager pull and a later
 * syncNow. The HTTP helpers talk to StandIns' licence server directly, and waitFor polls without
 * idling the main looper.
 */
package com.garvivo.app.data.repository

import androidx.test.core.app.ApplicationProvider
import com.garvivo.app.GarviVoApplication
import com.garvivo.app.auth.TitoSubscriptionManager
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.testing.StandIns
import com.garvivo.app.testing.storeSession
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoLibraryTest {
    private val app = ApplicationProvider.getApplicationContext<GarviVoApplication>()
    /**
     * This is a getter, so every use reads the manager the application currently holds rather than
     * one captured when the test class was built.
     */
    private val library get() = app.libraryManager
    private val a = VideoItem(id = "vidA", title = "Arepas", author = "Cocina")
    private val b = VideoItem(id = "vidB", title = "Goles", author = "FC")
    private val c = VideoItem(id = "vidC", title = "Ciencia", author = "Docs")

    @Before fun standIns() = StandIns.start()

    @Test
    fun likesWatchLaterAndHistoryAreKeptInPreferences() {
        assertTrue(library.toggleLike(a))
        assertTrue(library.toggleLike(b))
        // The newest like comes first: vidA was liked before vidB, so the list reads vidB, vidA.
        assertEquals(listOf("vidB", "vidA"), library.likedVideos.value.map { it.id })
        // toggleLike returns the new state, so a second toggle on vidA returns false and removes
        // it.
        assertFalse(library.toggleLike(a))
        assertEquals(listOf("vidB"), library.likedVideos.value.map { it.id })

        assertTrue(library.toggleWatchLater(a))
        assertTrue(library.isSavedLater("vidA"))
        assertFalse(library.toggleWatchLater(a))
        assertFalse(library.isSavedLater("vidA"))

        // Playing records the entry; the player's progress callback (onProgressPersist) moves it on.
        library.recordHistory(a, library.getLastWatchPosition("vidA"))
        library.updateHistoryProgress("vidA", 42_000L)
        library.recordHistory(a, library.getLastWatchPosition("vidA"))
        // This records the same id again with a new title and a position of 0. The next assertion
        // expects the stored 42,000 ms to survive, so a re-record must not reset the progress.
        library.recordHistory(a.copy(title = "Arepas (detalles)"), 0L)
        assertEquals(42_000L, library.getLastWatchPosition("vidA"))

        // A second manager over the same preferences must rebuild the likes and positions from
        // storage alone.
        val reopened = VideoLibraryManager(app)
        assertEquals(listOf("vidB"), reopened.likedVideos.value.map { it.id })
        assertEquals(42_000L, reopened.getLastWatchPosition("vidA"))
    }

    @Test
    fun pullAfterAnotherDevicesPushMergesTheLibrary() {
        // The same token is used for the pushes, the pulls and the stored session, so all of them
        // address one account on the licence server.
        val token = "library-sync-own"
        push(token, listOf(b))
        library.toggleLike(a)
        // The session is stored before the sync manager is constructed, so its subscription
        // manager finds it on creation.
        storeSession(token)

        // The Authenticated state starts a pull, whose merge is then pushed back.
        val sync = VideoCloudSyncManager(app, TitoSubscriptionManager(app, "video"), library)
        // The sets are compared so order does not matter: the local like vidA and the remote vidB
        // must both appear.
        waitFor { library.likedVideos.value.map { it.id }.toSet() == setOf("vidA", "vidB") }
        // pull returns the raw JSON body, so finding vidA there shows the merged list reached the
        // server.
        waitFor { pull(token).contains("vidA") }

        // Pull-to-refresh picks up the other device's next push.
        push(token, listOf(c))
        waitFor {
            // syncNow runs inside the loop, so it is retried every 100 ms until vidC arrives or 15
            // seconds pass.
            runBlocking { sync.syncNow() }
            library.likedVideos.value.any { it.id == "vidC" }
        }
        assertEquals(setOf("vidA", "vidB", "vidC"), library.likedVideos.value.map { it.id }.toSet())
    }

    private val http = OkHttpClient()

    private fun push(token: String, liked: List<VideoItem>) {
        // The body carries appId "video" and a data object whose likedVideos is the Gson array of
        // the given items.
        val body = """{"appId":"video","data":{"likedVideos":${Gson().toJson(liked)}}}"""
        http.newCall(
            Request.Builder().url("${StandIns.licence.url}/api/app/sync").header("Authorization", "Bearer $token")
                .post(body.toRequestBody("application/json".toMediaType())).build()
        ).execute().use { assertTrue(it.isSuccessful) }
    }

    private fun pull(token: String): String = http.newCall(
        Request.Builder().url("${StandIns.licence.url}/api/app/sync?appId=video").header("Authorization", "Bearer $token").build()
    ).execute().use { it.body!!.string() }

    /** Leaves the main looper alone: the stand-in's refusal of the verify would close the session there. */
    private fun waitFor(condition: () -> Boolean) {
        // The condition is checked before each sleep, so a condition that already holds returns at
        // once. Past the deadline, check throws IllegalStateException.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(100)
        }
    }
}
