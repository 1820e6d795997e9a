/*
 * Accepts sockets until the server socket closes, launching a child coroutine per client so one
 * slow client never holds up the next accept.
 */
package com.garvivo.app.cast

import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Loop de aceptación del servidor HTTP local. Finaliza cuando el socket se
 * cierra y despacha cada conexión a [handleHttpClient] en una coroutine
 * independiente (no bloquea los clientes esperando a que uno termine).
 */
internal suspend fun CoroutineScope.acceptHttpClients(
    serverSocket: ServerSocket,
    manager: SmartTvCastManager
) {
    while (!serverSocket.isClosed) {
        try {
            val client = serverSocket.accept()
            launch {
                manager.handleHttpClient(client)
            }
        } catch (_: Exception) {
            // Any accept failure, including closing the socket, ends the loop.
            break
        }
    }
}
