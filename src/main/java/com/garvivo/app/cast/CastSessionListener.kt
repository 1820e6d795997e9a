/*
 * Maps Cast session lifecycle callbacks onto the manager's state flow and media callback. A device
 * and video staged in the manager's pending fields are read when a session starts or resumes, and
 * the video load is launched in the manager's scope. Ending a session clears playback state only
 * for a Google Cast connection.
 */
package com.garvivo.app.cast

import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Listener de la sesión de Google Cast: acompaña toda la vida de la sesión Cast
 * (connecting, started, ended, resumed, failed) y actualiza el estado del
 * [SmartTvCastManager] en cada transición.
 */
internal class CastSessionListener(
    private val manager: SmartTvCastManager
) : SessionManagerListener<CastSession> {

    override fun onSessionStarting(session: CastSession) {
        val pending = manager.pendingGoogleCastDevice
        // The name falls back from the pending device, to the device's friendly name, to the
        // literal "Chromecast".
        val friendly = pending?.name ?: session.castDevice?.friendlyName ?: "Chromecast"
        manager._state.update { it.copy(statusMessage = "Conectando a $friendly...") }
    }

    override fun onSessionStarted(session: CastSession, sessionId: String) {
        session.remoteMediaClient?.registerCallback(manager.remoteMediaCallback)
        // With no pending device, one is built from the session. For example, with no castDevice
        // and sessionId "abc", the id becomes "gcast_abc".
        val tv = manager.pendingGoogleCastDevice ?: run {
            val desc = session.castDevice
            SmartTvDevice(
                id = "gcast_${desc?.deviceId ?: sessionId}",
                name = desc?.friendlyName ?: "Chromecast / Android TV",
                isGoogleCast = true
            )
        }
        // These are captured as locals before launching, so the coroutine uses the values seen at
        // start.
        val pendingVideo = manager.pendingGoogleCastVideo
        val pendingPosSec = manager.pendingGoogleCastPosSec
        val callback = manager.pendingGoogleCastCallback
        manager._state.update {
            it.copy(
                connectedTv = tv,
                statusMessage = "Conectado a ${tv.name}"
            )
        }
        // Without a pending video, the session only connects and nothing is loaded.
        if (pendingVideo != null) {
            manager.scope.launch {
                manager.loadVideoOnGoogleCastSession(session, tv, pendingVideo, pendingPosSec, callback)
            }
        }
    }

    override fun onSessionStartFailed(session: CastSession, errorCode: Int) {
        manager._state.update {
            it.copy(
                statusMessage = "No se pudo conectar por Google Cast (código $errorCode).",
                activeCastVideo = null
            )
        }
    }

    override fun onSessionEnding(session: CastSession) = Unit

    override fun onSessionEnded(session: CastSession, error: Int) {
        // Any exception from unregistering is swallowed so the state reset below still runs.
        runCatching {
            session.remoteMediaClient?.unregisterCallback(manager.remoteMediaCallback)
        }
        val current = manager._state.value.connectedTv
        // A non-Cast connected TV is left untouched when a Cast session ends.
        if (current != null && current.isGoogleCast) {
            manager._state.update {
                it.copy(
                    connectedTv = null,
                    isRemotePlaying = false,
                    activeCastVideo = null
                )
            }
        }
    }

    override fun onSessionResuming(session: CastSession, sessionId: String) = Unit

    override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
        session.remoteMediaClient?.registerCallback(manager.remoteMediaCallback)
        val pendingVideo = manager.pendingGoogleCastVideo
        // Loading needs both a pending video and a device, taken from the pending device or the
        // connected TV. Otherwise only the media callback is re-registered.
        val tv = manager.pendingGoogleCastDevice ?: manager._state.value.connectedTv
        if (pendingVideo != null && tv != null) {
            manager.scope.launch {
                // Here position and callback are read when the coroutine runs, not when the resume
                // fires.
                manager.loadVideoOnGoogleCastSession(
                    session,
                    tv,
                    pendingVideo,
                    manager.pendingGoogleCastPosSec,
                    manager.pendingGoogleCastCallback
                )
            }
        }
    }

    override fun onSessionResumeFailed(session: CastSession, errorCode: Int) = Unit

    override fun onSessionSuspended(session: CastSession, reason: Int) = Unit
}
