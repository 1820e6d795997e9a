/*
 * Drives one LG SSAP command over a WebSocket. On open it sends a registration built from the
 * saved key. After the TV reports that it is registered, it sends one request for the URI. The
 * reply to that request records in sent whether its type was response, releases the caller's latch
 * and closes the socket normally.
 */
package com.garvivo.app.cast

import com.google.gson.JsonParser
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

internal class LgSsapWebSocketListener(
    private val manager: SmartTvCastManager,
    private val savedKey: String,
    private val uri: String,
    private val sent: AtomicBoolean,
    private val latch: CountDownLatch,
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        webSocket.send(manager.buildLgRegisterJson(savedKey))
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // Once registered, send the request; its response ends the exchange.
        runCatching {
            val json = JsonParser.parseString(text).asJsonObject
            val type = json.get("type")?.asString
            val respId = json.get("id")?.asString
            if (type == "registered") {
                webSocket.send(
                    """{"id":"cmd_0","type":"request","uri":"$uri"}""",
                )
            } else if (respId == "cmd_0") {
                sent.set(type == "response")
                latch.countDown()
                webSocket.close(1000, "done")
            }
        }
    }

    /**
     * Releases the latch on a connection failure so the waiting caller is not stuck, and sent
     * keeps its earlier value.
     */
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        latch.countDown()
    }
}
