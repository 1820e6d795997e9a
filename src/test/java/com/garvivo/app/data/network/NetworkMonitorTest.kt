/*
 * Checks that the application's NetworkMonitor follows Robolectric's ConnectivityManager. The
 * shadow's registered callbacks are fired by hand to drop and restore the active network. A
 * monitor built after the active network info is cleared must start offline.
 */
package com.garvivo.app.data.network

import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import com.garvivo.app.GarviVoApplication
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkMonitorTest {
    @Test
    fun losingTheNetworkGoesOfflineAndANewOneBackOnline() {
        val app = ApplicationProvider.getApplicationContext<GarviVoApplication>()
        val monitor = app.networkMonitor
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetwork!!
        assertTrue(monitor.isOnline.value)

        // Every callback the shadow holds gets onLost, so the test does not depend on which
        // callback the monitor registered. The value must change at once, with no looper idling
        // between the call and the assertion.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        assertFalse(monitor.isOnline.value)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        assertTrue(monitor.isOnline.value)

        shadowOf(connectivity).setActiveNetworkInfo(null)
        // A fresh monitor is built here because the application's monitor already holds its state;
        // this one must read the cleared network info when it is constructed.
        assertFalse(NetworkMonitor(app).isOnline.value)
    }
}
