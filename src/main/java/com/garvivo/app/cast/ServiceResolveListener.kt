/*
 * Turns a resolved Cast mDNS record into a SmartTvDevice and hands it to the manager, which merges
 * it and then rebuilds the discovered TV list. Records with no host address, or whose display name
 * matches a known Google Cast TV, are dropped.
 */
package com.garvivo.app.cast

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

/**
 * Resuelve un NsdServiceInfo encontrado para extraer su IP y metadatos.
 *
 * Usa el campo `fn` del registro mDNS como nombre del dispositivo; si no
 * está disponible, usa serviceName como respaldo.
 */
internal class ServiceResolveListener(
    private val manager: SmartTvCastManager
) : NsdManager.ResolveListener {
    override fun onServiceResolved(resolved: NsdServiceInfo) {
        val address = resolved.host?.hostAddress ?: return
        val friendlyName = resolved.attributes["fn"]
            ?.toString(Charsets.UTF_8)
            ?: resolved.serviceName
        val modelName = resolved.attributes["md"]
            ?.toString(Charsets.UTF_8)
            ?: "Google Cast"
        // Duplicates are matched by name, ignoring case, and not by address, so two TVs with the
        // same name appear only once.
        val alreadyKnown = manager.googleCastTvs.values.any {
            it.name.equals(friendlyName, ignoreCase = true)
        }
        if (alreadyKnown) return
        val deviceId = "tv_${address}"
        // The DIAL base always targets port 8008 on the resolved address. StopCastingTask appends
        // /YouTube/run to it.
        val dialUrl = "http://${address}:8008/apps/"
        val dev = SmartTvDevice(
            id = deviceId,
            name = friendlyName,
            manufacturer = modelName,
            hostIp = address,
            dialAppUrl = dialUrl
        )
        manager.mergeLanTv(dev)
        manager.rebuildDiscoveredTvList()
    }

    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
        // Los fallos de resolución se ignoran
    }
}
