/*
 * Runs the manager's progressive MP4 fallback resolution for the current video's id and ignores
 * whatever that call returns.
 */
package com.garvivo.app.cast

import com.garvivo.app.data.model.VideoItem

/**
 * Tarea del modo web cast que llama a `resolveProgressiveMp4Fallback`
 * para el video actual.
 */
internal class ToggleWebCastTask(
    private val manager: SmartTvCastManager,
    private val currentVideo: VideoItem
) {
    /** Resuelve el fallback MP4 progresivo del video actual. */
    internal suspend fun run() {
        manager.resolveProgressiveMp4Fallback(currentVideo.id)
    }
}
