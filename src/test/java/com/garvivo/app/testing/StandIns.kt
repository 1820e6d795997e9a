/*
 * Starts the stand-ins of stubs/ once per JVM on free ports of this machine and points the app's
 * settings at them, before the app reads them.
 */
package com.garvivo.app.testing

import stubs.invidious.InvidiousServer
import stubs.invidious.serveMedia
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import stubs.licence.LicenceServer
import stubs.tv.StandInLounge
import stubs.tv.StandInTv

object StandIns {
    val licence: LicenceServer by lazy { LicenceServer().start() }
    val invidious: InvidiousServer by lazy { InvidiousServer().serveMedia().start() }

    fun start() {
        System.setProperty("garvivo.subscriptions", licence.url)
        System.setProperty("garvivo.invidious", invidious.url)
    }

    /** A second Invidious stand-in that answers, late, what [hold] holds back. */
    private val twin: InvidiousServer by lazy { InvidiousServer().serveMedia().start() }
    private val held = ConcurrentHashMap<String, Held>()

    /** Requests under one path of the Invidious stand-in: counted, held back until [gate] opens, then answered. */
    class Held {
        val gate = CountDownLatch(1)
        val requests = AtomicInteger()
        val answered = AtomicInteger()
    }

    /** Holds back the Invidious stand-in's answers under [path] (a late server) until the test opens the gate. */
    fun hold(path: String): Held = Held().also { fresh ->
        // Each held request waits on a thread of its own, so the stand-in goes on answering the rest.
        if (held.put(path, fresh) == null) invidious.handle(path) { ex -> thread(isDaemon = true) {
            val now = held.getValue(path)
            now.requests.incrementAndGet()
            now.gate.await(30, TimeUnit.SECONDS)
            // Counted as answered even when the app has given up on the request and left.
            try {
                val answer = URL(twin.url + ex.requestURI).openConnection() as HttpURLConnection
                // The twin's own links are given as the stand-in's, so a held answer reads as the stand-in's.
                val bytes = ((if (answer.responseCode < 400) answer.inputStream else answer.errorStream)?.readBytes() ?: ByteArray(0))
                    .toString(Charsets.UTF_8).replace(twin.url, invidious.url).toByteArray()
                answer.contentType?.let { ex.responseHeaders.add("Content-Type", it) }
                ex.sendResponseHeaders(answer.responseCode, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            } finally {
                now.answered.incrementAndGet()
            }
        } }
    }

    /** A stand-in TV and pairing server for a run of the whole app; the cast tests start their own. */
    fun startTv() {
        val tv = StandInTv().start()
        val lounge = StandInLounge().start()
        (tv.settings() + mapOf(
            "garvivo.tv.lounge" to lounge.origin,
            "garvivo.tv.localIp" to "127.0.0.1",
            "garvivo.tv.webCastPort" to "0",
        )).forEach { (k, v) -> System.setProperty(k, v) }
    }
}
