/*
 * Starts the stand-ins of stubs/ once per JVM on free ports of this machine and points the app's
 * settings at them, before the app reads them.
 */
package com.garvivo.app.testing

import stubs.licence.LicenceServer

object StandIns {
    val licence: LicenceServer by lazy { LicenceServer().start() }

    fun start() {
        System.setProperty("garvivo.subscriptions", licence.url)
    }
}
