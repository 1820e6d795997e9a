/*
 * Starts SSDP discovery and the subnet port scan concurrently in the given scope, and returns only
 * after both finish.
 */
package com.garvivo.app.cast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class ScanForSmartTvsTask(
    private val manager: SmartTvCastManager,
) {
    suspend fun run(scope: CoroutineScope) {
        val ssdpJob = scope.async { ScanSsdpLocationsTask(manager).run(this) }
        val subnetJob = scope.async { ScanSubnetPortsTask(manager).run() }
        ssdpJob.await()
        subnetJob.await()
    }
}
