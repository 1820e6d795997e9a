/*
 * Stand-in for Google Play services' cast framework (com.google.android.gms.cast.framework): the
 * shared CastContext built from the app's OptionsProvider (named in the manifest meta-data), its
 * SessionManager and session types, and the MediaRouteButton setup. It finds no Cast devices, so
 * no session ever starts.
 */
package com.google.android.gms.cast.framework

import android.content.Context
import android.content.pm.PackageManager
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.media.MediaRouteSelector
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.media.RemoteMediaClient

class CastOptions private constructor(val receiverApplicationId: String) {
    class Builder {
        private var receiverApplicationId = ""
        fun setReceiverApplicationId(id: String) = apply { receiverApplicationId = id }
        fun build() = CastOptions(receiverApplicationId)
    }
}

abstract class SessionProvider(val context: Context, val category: String)

interface OptionsProvider {
    fun getCastOptions(context: Context): CastOptions
    fun getAdditionalSessionProviders(context: Context): List<SessionProvider>?
}

abstract class Session {
    /**
     * Always false in this stub, so no session counts as connected; in Play services it reflects
     * whether the session is connected to a receiver.
     */
    open val isConnected: Boolean get() = false
}

class CastSession internal constructor(
    val castDevice: CastDevice?,
    val remoteMediaClient: RemoteMediaClient?
) : Session()

interface SessionManagerListener<T : Session> {
    fun onSessionStarting(session: T)
    fun onSessionStarted(session: T, sessionId: String)
    fun onSessionStartFailed(session: T, errorCode: Int)
    fun onSessionEnding(session: T)
    fun onSessionEnded(session: T, error: Int)
    fun onSessionResuming(session: T, sessionId: String)
    fun onSessionResumed(session: T, wasSuspended: Boolean)
    fun onSessionResumeFailed(session: T, errorCode: Int)
    fun onSessionSuspended(session: T, reason: Int)
}

class SessionManager internal constructor() {
    private val listeners = mutableListOf<SessionManagerListener<CastSession>>()

    /** Always null here: with no Cast device found, no session is ever open. */
    val currentCastSession: CastSession? = null

    /**
     * Keeps only listeners registered for CastSession, and since no session ever starts, none is
     * ever called. Play services, by contrast, reports each session change to its listeners.
     */
    fun <T : Session> addSessionManagerListener(listener: SessionManagerListener<T>, type: Class<T>) {
        @Suppress("UNCHECKED_CAST")
        if (type == CastSession::class.java) listeners += listener as SessionManagerListener<CastSession>
    }

    fun <T : Session> removeSessionManagerListener(listener: SessionManagerListener<T>, type: Class<T>) {
        listeners.removeAll { it === listener }
    }

    fun endCurrentSession(stopCasting: Boolean) {
        val session = currentCastSession ?: return
        listeners.forEach { it.onSessionEnded(session, 0) }
    }
}

class CastContext private constructor(val castOptions: CastOptions) {
    val sessionManager = SessionManager()

    /** Selector for the routes of the receiver application named in the options. */
    val mergedSelector: MediaRouteSelector = MediaRouteSelector.Builder()
        .addControlCategory(CastMediaControlIntent.categoryForCast(castOptions.receiverApplicationId))
        .build()

    companion object {
        const val OPTIONS_PROVIDER_CLASS_NAME_KEY =
            "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME"
        private var shared: CastContext? = null

        /** Builds the shared context from the OptionsProvider class the manifest names. */
        @JvmStatic
        @Synchronized
        fun getSharedInstance(context: Context): CastContext {
            shared?.let { return it }
            val app = context.applicationContext
            val info = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            val providerName = info.metaData?.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY)
                ?: throw IllegalStateException("The manifest names no $OPTIONS_PROVIDER_CLASS_NAME_KEY")
            val provider = Class.forName(providerName).getDeclaredConstructor().newInstance() as OptionsProvider
            return CastContext(provider.getCastOptions(app)).also { shared = it }
        }
    }
}

object CastButtonFactory {
    @JvmStatic
    fun setUpMediaRouteButton(context: Context, button: MediaRouteButton) {
        button.routeSelector = CastContext.getSharedInstance(context).mergedSelector
    }
}
