/*
 * Probes one host whose address is the prefix plus the last octet, so "192.168.1" and 7 give
 * 192.168.1.7.
 */
package com.garvivo.app.cast

internal class ProbeSubnetHostTask(
    private val prefix: String,
    private val octet: Int,
    private val manager: SmartTvCastManager,
) {
    fun run() {
        manager.probeSingleHostForTv("$prefix.$octet")
    }
}
