/*
 * Runs the manager's port scan of the local subnet as one suspendable step.
 */
package com.garvivo.app.cast

internal class ScanSubnetPortsTask(
    private val manager: SmartTvCastManager,
) {
    suspend fun run() {
        manager.scanLocalSubnetSmartTvPorts()
    }
}
