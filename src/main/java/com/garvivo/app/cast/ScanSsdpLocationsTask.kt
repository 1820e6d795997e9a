/*
 * Finds SSDP locations and inspects each one concurrently. It then merges every device found into
 * the manager's LAN list and rebuilds the discovered list once.
 */
package com.garvivo.app.cast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class ScanSsdpLocationsTask(
    private val manager: SmartTvCastManager,
) {
    suspend fun run(scope: CoroutineScope) {
        val ssdpLocations = manager.discoverSsdpLocations()
        val ssdpDeferred: List<Deferred<SmartTvDevice?>> = ssdpLocations.map { loc ->
            val task = InspectTvLocationTask(manager, loc)
            scope.async { task.run() }
        }
        // Waits for all inspections and drops the null results before merging.
        val ssdpTvs = ssdpDeferred.awaitAll()
            .filterNotNull()
        for (tv in ssdpTvs) {
            manager.mergeLanTv(tv)
        }
        manager.rebuildDiscoveredTvList()
    }
}
