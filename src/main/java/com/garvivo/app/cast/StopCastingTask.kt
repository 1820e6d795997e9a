/*
 * Stops remote playback on a TV in three independent steps: it closes the YouTube app through
 * DIAL, sends a DLNA Stop, and shuts down the local web-cast HTTP server unless keepWebCast is
 * set. A null tv skips the first two steps and goes straight to the server step.
 */
package com.garvivo.app.cast

import okhttp3.Request

/**
 * Tarea que detiene la reproducción remota en un TV.
 *
 * Orden de operaciones:
 * 1. DELETE <dialAppUrl>/YouTube/run (DIAL cierra la app en el TV).
 * 2. SOAP AVTransport Stop (caso DLNA).
 * 3. (si !keepWebCast) stopLocalHttpServer().
 *
 * Los errores del paso 1 se capturan en `runCatching`.
 */
internal class StopCastingTask(
    private val tv: SmartTvDevice?,
    private val manager: SmartTvCastManager,
    private val keepWebCast: Boolean
) {
    /** Ejecuta el DELETE DIAL + SOAP Stop y cierra el servidor si toca. */
    internal suspend fun run() {
        tv?.dialAppUrl?.let { dialAppUrl ->
            runCatching {
                val url = dialAppUrl.trimEnd('/') + "/YouTube/run"
                val req = Request.Builder().url(url).delete().build()
                // The response is closed at once, and its status code is never checked.
                manager.httpClient.newCall(req).execute().close()
            }
        }
        if (tv?.avTransportControlUrl != null) {
            manager.sendDlnaSimpleAction(tv.avTransportControlUrl, "Stop")
        }
        if (!keepWebCast) {
            manager.stopLocalHttpServer()
        }
    }
}
