/*
 * Starts the stand-ins of stubs/ once per JVM on free ports of this machine and points the app's
 * settings at them, before the app reads them.
 */
package com.garvivo.app.testing

import stubs.invidious.InvidiousServer
import stubs.invidious.serveMedia
import stubs.licence.LicenceServer

object StandIns {
    val licence: LicenceServer by lazy { LicenceServer().start() }
    val invidious: InvidiousServer by lazy { InvidiousServer().serveMedia().start() }

    fun start() {
        System.setProperty("garvivo.subscriptions", licence.url)
        System.setProperty("garvivo.invidious", invidious.url)
    }
}
