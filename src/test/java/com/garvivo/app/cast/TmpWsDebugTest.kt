package com.garvivo.app.cast

import okhttp3.*
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import stubs.tv.StandInTv

class TmpWsDebugTest {
    @Test
    fun ws() {
        val tv = StandInTv().start()
        val latch = CountDownLatch(1)
        OkHttpClient().newWebSocket(Request.Builder().url("ws://127.0.0.1:${tv.ssapPort}/").build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { println("DBG open"); webSocket.send("""{"type":"register","id":"reg_0","payload":{}}""") }
            override fun onMessage(webSocket: WebSocket, text: String) { println("DBG msg $text") }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { println("DBG fail $t $response"); t.printStackTrace(System.out); latch.countDown() }
        })
        latch.await(3, TimeUnit.SECONDS)
        println("DBG received ${tv.received}")
    }
}
