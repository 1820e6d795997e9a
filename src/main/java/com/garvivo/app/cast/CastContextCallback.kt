/*
 * Once a CastContext arrives, it is stored on the manager's main handler, the session listener is
 * attached, and Google Cast routes are resynced.
 */
package com.garvivo.app.cast

import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession

/** Recibe el [CastContext] al enlazar Google Cast y registra el listener de sesión. */
internal class CastContextCallback(
    private val manager: SmartTvCastManager
) : (CastContext) -> Unit {
    override fun invoke(newContext: CastContext) {
        manager.mainHandler.post {
            manager.castContext = newContext
            // The atomic flag means a second context never registers the same listener twice.
            if (manager.castListenerAttached.compareAndSet(false, true)) {
                newContext.sessionManager.addSessionManagerListener(
                    manager.castSessionListener, CastSession::class.java
                )
            }
            manager.syncGoogleCastRoutes()
        }
    }
}
