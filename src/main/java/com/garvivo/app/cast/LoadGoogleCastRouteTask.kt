/*
 * Loads a video onto an active Google Cast session for one device, using the start position and
 * callback pending on the manager.
 */
package com.garvivo.app.cast

import com.google.android.gms.cast.framework.CastSession
import com.garvivo.app.data.model.VideoItem

internal class LoadGoogleCastRouteTask(
    private val manager: SmartTvCastManager,
    private val activeSession: CastSession,
    private val device: SmartTvDevice,
    private val item: VideoItem,
) {
    suspend fun run() {
        // The pending values are read when run executes, not when the task is built.
        manager.loadVideoOnGoogleCastSession(
            activeSession,
            device,
            item,
            manager.pendingGoogleCastPosSec,
            manager.pendingGoogleCastCallback,
        )
    }
}
