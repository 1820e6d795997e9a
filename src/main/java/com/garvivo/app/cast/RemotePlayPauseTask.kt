/*
 * Sends one play or pause toggle to the active TV over whichever control channel its device record
 * has, then flips the manager's shared remote-playing flag right away instead of waiting for the
 * TV to report its state. The command is chosen from currentlyPlaying, which is fixed when the
 * task is built, so a stale value sends the same command again. Each branch returns after trying
 * its protocol, so a failed send never falls through to the next one.
 */
package com.garvivo.app.cast

import kotlinx.coroutines.flow.update
import okhttp3.FormBody

/**
 * Tarea que alterna play/pause de forma remota.
 *
 * Selecciona el protocolo según qué datos estén disponibles en el
 * dispositivo activo:
 * - Lounge (loungeScreenId): comando pause / play por la sesión Lounge.
 * - DLNA (avTransportControlUrl): SOAP AVTransport Pause o Play.
 * - LG WebOS (lgWebOsIp): comando ssap media.controls/pause o /play.
 *
 * El orden (Lounge → DLNA → LG WebOS) importa: sólo se usa el primer
 * protocolo disponible.
 */
internal class RemotePlayPauseTask(
    private val tv: SmartTvDevice,
    private val manager: SmartTvCastManager,
    private val currentlyPlaying: Boolean
) {
    /** Ejecuta el cambio de play/pause. */
    internal suspend fun run() {
        // El Lounge tiene prioridad sobre los demás protocolos.
        if (!tv.loungeScreenId.isNullOrBlank()) {
            // The refreshed token wins. When the refresh yields null, the stored loungeToken is
            // used instead. If both are null, the method exits without trying DLNA or LG.
            val newToken = manager.refreshLoungeToken(tv.loungeScreenId) ?: tv.loungeToken ?: return
            if (!manager.ensureLoungeSession(newToken, tv.loungeScreenId)) return
            val ofs = 1L
            val sc = if (currentlyPlaying) "pause" else "play"
            val body = FormBody.Builder()
                .add("count", "1")
                .add("ofs", ofs.toString())
                .add("req0__sc", sc)
                .build()
            // The flag is flipped only when the send reports true. On false the shared state is
            // left as it was, and the same rule holds in the DLNA and LG branches.
            if (manager.sendLoungeCommand(newToken, body)) {
                // Marca optimista del nuevo estado de reproducción.
                marcarEstadoOptimista(!currentlyPlaying)
            }
            return
        }
        if (!tv.avTransportControlUrl.isNullOrBlank()) {
            val action = if (currentlyPlaying) "Pause" else "Play"
            if (manager.sendDlnaSimpleAction(tv.avTransportControlUrl, action)) {
                marcarEstadoOptimista(!currentlyPlaying)
            }
            return
        }
        if (!tv.lgWebOsIp.isNullOrBlank()) {
            val uri = if (currentlyPlaying) "ssap://media.controls/pause" else "ssap://media.controls/play"
            if (manager.sendLgSimpleSsapCommand(tv.lgWebOsIp, uri)) {
                marcarEstadoOptimista(!currentlyPlaying)
            }
        }
    }

    /**
     * Actualiza el estado local con un valor optimista tras enviar el comando.
     */
    private fun marcarEstadoOptimista(nuevoEstado: Boolean) {
        manager._state.update { it.copy(isRemotePlaying = nuevoEstado) }
    }
}
