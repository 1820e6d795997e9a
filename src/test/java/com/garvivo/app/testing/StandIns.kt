/*
 * Starts the stand-ins of stubs/ once per JVM on free ports of this machine and points the app's
 * settings at them, before the app reads them.
 */
package com.garvivo.app.testing

import stubs.invidious.InvidiousServer
import stubs.invidious.serveMedia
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
