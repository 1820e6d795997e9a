/*
 * Drives one LG webOS pairing and YouTube launch over a WebSocket and reports the result to a
 * waiting caller through the shared success flag, errRef and latch. onOpen sends the register
 * request, and the TV answers reg_0 with a prompt or an error, or sends registered. After
 * registration, YouTube is launched; if that launch fails, the TV is asked to open a page served
 * from the phone. savedKey and retriedWithoutKey are shared holders, so the caller sees the
 * cleared key and the retry state afterwards.
 */
package com.garvivo.app.cast

import androidx.core.content.edit
import com.google.gson.JsonParser
import com.garvivo.app.data.model.VideoItem
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.update
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * WebSocketListener específico para el handshake LG WebOS con 1 reintento.
 *
 * Si la TV rechaza una `client-key` previamente guardada (`savedKey`),
 * responde `reg_0 error`. En ese caso borramos la key de prefs y
 * reintentamos el handshake SIN key, lo que hace que el TV pida
 * aceptación de nuevo. Se reintenta UNA sola vez para evitar loops.
 */
internal class LgWebOsSocketListener(
    private val manager: SmartTvCastManager,
    private val savedKey: AtomicReference<String?>,
    private val retriedWithoutKey: AtomicBoolean,
    private val tvIp: String,
    private val errRef: AtomicReference<String?>,
    private val latch: CountDownLatch,
    private val video: VideoItem,
    private val success: AtomicBoolean
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        // Envía el registro con la key guardada (si existe).
        webSocket.send(manager.buildLgRegisterJson(savedKey.get()))
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        runCatching {
            // Parse errors and wrong field types are swallowed by runCatching. Type and id
            // combinations that match no branch are ignored.
            val json = JsonParser.parseString(text).asJsonObject
            val type = json.get("type")?.asString
            val id = json.get("id")?.asString
            when {
                // Esperando confirmación del usuario en el TV (PROMPT)
                id == "reg_0" && type == "response" -> {
                    val payload = json.getAsJsonObject("payload")
                    // A null payload or pairingType makes this comparison false. The latch is not
                    // released here, because registration is still pending.
                    if (payload?.get("pairingType")?.asString
                            .equals("PROMPT", ignoreCase = true)
                    ) {
                        manager._state.update {
                            it.copy(
                                statusMessage =
                                    "Mira la pantalla de tu TV LG y acepta el " +
                                        "permiso de conexión con el control..."
                            )
                        }
                    }
                }
                // Registro rechazado → reintento sin key (una vez)
                id == "reg_0" && type == "error" -> {
                    val hadToken = !savedKey.get().isNullOrBlank()
                    // A retry needs a non-blank saved key and the first claim of the flag. A
                    // second reg_0 error, or an error on a keyless attempt, goes straight to
                    // failure.
                    if (hadToken && retriedWithoutKey.compareAndSet(false, true)) {
                        // La key guardada ya no es válida: la borramos y
                        // reintentamos el handshake SIN key, forzando al TV
                        // a pedir aceptación nueva.
                        manager.prefs.edit { remove("lg_key_$tvIp") }
                        savedKey.set(null)
                        webSocket.send(manager.buildLgRegisterJson(null))
                    } else {
                        // The error is set before countDown, so a caller woken by the latch
                        // already sees the message.
                        errRef.set(
                            "Tu TV LG rechazó la conexión. " +
                                "Acepta el permiso en el TV o activa 'LG Connect Apps' " +
                                "en Ajustes → Red."
                        )
                        latch.countDown()
                        webSocket.close(1000, "reg_error")
                    }
                }
                // Registro exitoso → lanzar YouTube
                type == "registered" -> {
                    val newKey = json.getAsJsonObject("payload")
                        ?.get("client-key")?.asString
                    // The key is stored under lg_key_ plus the TV IP, which is the same entry
                    // removed on rejection. A reply with no key leaves any saved value untouched.
                    if (!newKey.isNullOrBlank()) {
                        manager.prefs.edit {
                            putString("lg_key_$tvIp", newKey)
                        }
                    }
                    manager._state.update {
                        it.copy(
                            statusMessage =
                                "Conectado al TV LG, abriendo video..."
                        )
                    }
                    val launchMsg =
                        "{\"id\":\"launch_yt\",\"type\":\"request\"," +
                            "\"uri\":\"ssap://system.launcher/launch\"," +
                            "\"payload\":{\"id\":\"youtube.leanback.v4\"," +
                            "\"contentId\":\"v=${video.id}\"," +
                            "\"params\":{\"contentId\":\"v=${video.id}\"," +
                            "\"contentTarget\":" +
                            "\"https://www.youtube.com/watch?v=${video.id}\"}}}"
                    webSocket.send(launchMsg)
                }
                // YouTube lanzado
                id == "launch_yt" && type == "response" -> {
                    // Any response to launch_yt counts as success, whatever its payload holds.
                    success.set(true)
                    latch.countDown()
                    webSocket.close(1000, "done")
                }
                // YouTube no se pudo lanzar → servidor web LAN
                id == "launch_yt" && type == "error" -> {
                    val localIp = manager.getLocalWifiIp()
                    if (localIp != null) {
                        val port = manager.ensureLocalHttpServer()
                        val serveUrl = "http://$localIp:$port"
                        val openMsg =
                            "{\"id\":\"open_web\",\"type\":\"request\"," +
                                "\"uri\":\"ssap://system.launcher/open\"," +
                                "\"payload\":{\"target\":\"$serveUrl\"}}"
                        webSocket.send(openMsg)
                    } else {
                        errRef.set("No se pudo abrir YouTube en tu TV LG.")
                        latch.countDown()
                        webSocket.close(1000, "err")
                    }
                }
                id == "open_web" -> {
                    // Every open_web reply settles the result, and only a response type counts as
                    // success.
                    success.set(type == "response")
                    if (type != "response") {
                        errRef.set(
                            "No se pudo abrir el reproductor en tu TV LG."
                        )
                    }
                    latch.countDown()
                    webSocket.close(1000, "done")
                }
            }
        }
    }

    override fun onFailure(
        webSocket: WebSocket,
        t: Throwable,
        response: Response?
    ) {
        // A transport failure releases the latch without touching errRef or success.
        latch.countDown()
    }
}
