/*
 * Two ways behind the licence gate for tests: a session of the test's own (the licence stand-in
 * never issues one) for the launched MainActivity, or GarviVoApp, what the gate opens onto, shown
 * directly in a plain activity.
 */
package com.garvivo.app.testing

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.garvivo.app.GarviVoApp
import com.garvivo.app.GarviVoApplication
import com.garvivo.app.auth.TitoAuthProtocol
import com.garvivo.app.auth.TitoClientSession
import com.garvivo.app.ui.theme.GarviVoTheme
import com.garvivo.app.ui.viewmodel.VideoViewModel
import com.google.gson.Gson
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** Stores a session of the test's own where the subscription managers read it. */
fun storeSession(token: String = "test-own", days: Int = 1, apps: String = """{"video":true}"""): TitoClientSession {
    val expiresAt = System.currentTimeMillis() + days * 86_400_000L
    val own = TitoAuthProtocol.parseSuccessPayload(
        """{"ok":true,"token":"$token","client":{"username":"ana","fullName":"Ana Pérez","planType":"MENSUAL",
        "expiresAt":$expiresAt,"daysRemaining":$days,"apps":$apps}}"""
    )!!
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("tito_auth_video_prefs", Context.MODE_PRIVATE)
        .edit().putString("session_json", Gson().toJson(own)).commit()
    return own
}

/** Opens the gate of the running app on a stored session. */
fun signIn() {
    // The licence stand-in refuses every verify; with nothing listening there, the verify fails
    // offline and the stored session stands.
    System.setProperty("garvivo.subscriptions", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
    storeSession()
    // The manager read its (then empty) store when the application started; read it again.
    val manager = GarviVoApplication.getInstance().subscriptionManager
    manager.javaClass.getDeclaredMethod("bootstrap").apply { isAccessible = true }.invoke(manager)
}

/** Shows GarviVoApp in a plain activity on a phone with a touchscreen, or on a [tv] without one. */
fun showApp(tv: Boolean = false): Pair<ComponentActivity, VideoViewModel> {
    val features = shadowOf(ApplicationProvider.getApplicationContext<Application>().packageManager)
    features.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, !tv)
    features.setSystemFeature(PackageManager.FEATURE_LEANBACK, tv)
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    activity.setContent { GarviVoTheme { GarviVoApp() } }
    return activity to ViewModelProvider(activity)[VideoViewModel::class.java]
}
