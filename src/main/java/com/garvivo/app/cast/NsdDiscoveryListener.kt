/*
 * Narrows mDNS discovery to Google Cast services and resolves each one with a fresh
 * ServiceResolveListener. All other discovery callbacks, including service loss, do nothing, so
 * lost TVs are never removed here.
 */
package com.garvivo.app.cast

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

/** Listener de descubrimiento mDNS para dispositivos Google Cast en LAN. */
internal class NsdDiscoveryListener(
    private val nsd: NsdManager,
    private val manager: SmartTvCastManager
) : NsdManager.DiscoveryListener {
    /**
     * Failures to start or stop discovery are not reported anywhere, and the device list simply
     * stays as it is.
     */
    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
    override fun onDiscoveryStarted(regType: String) {}
    override fun onDiscoveryStopped(serviceType: String) {}
    override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
    override fun onServiceFound(serviceInfo: NsdServiceInfo) {
        val type = serviceInfo.serviceType
        // This is a substring match, so any service type that contains googlecast passes.
        if (!type.contains("googlecast")) return
        try {
            nsd.resolveService(serviceInfo, ServiceResolveListener(manager))
        } catch (_: Throwable) {
            // Si no se puede resolver, se ignora el servicio
        }
    }
}
