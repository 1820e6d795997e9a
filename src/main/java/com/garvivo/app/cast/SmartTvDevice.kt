/*
 * Describes one discovered television. Each nullable endpoint field marks a control route the
 * device supports, and subtitle() turns whichever of them are set into a display label.
 */
package com.garvivo.app.cast

data class SmartTvDevice(
    val id: String,
    val name: String,
    val manufacturer: String = "",
    val hostIp: String = "",
    val dialAppUrl: String? = null,
    val avTransportControlUrl: String? = null,
    val rokuBaseUrl: String? = null,
    val samsungWsIp: String? = null,
    val lgWebOsIp: String? = null,
    val loungeScreenId: String? = null,
    val loungeToken: String? = null,
    val castRouteId: String? = null,
    val isGoogleCast: Boolean = false,
    val isPairedCodeTv: Boolean = false
) {
    /** Google Cast devices come from the system's route list, so they cannot be forgotten. */
    val isDefaultKnownBrand: Boolean get() = isGoogleCast

    fun subtitle(): String {
        // Branches are tried in order, so the two flags win over any URL and Roku wins over
        // Samsung. The DIAL-plus-AVTransport case must stay above the single-protocol cases, or it
        // would never match.
        return when {
            isGoogleCast -> "Chromecast / Android TV / Google TV"
            isPairedCodeTv -> "TV vinculada por YouTube"
            rokuBaseUrl != null -> "Roku TV ($hostIp)"
            samsungWsIp != null -> "Samsung Smart TV ($hostIp)"
            lgWebOsIp != null -> "LG webOS Smart TV ($hostIp)"
            dialAppUrl != null && avTransportControlUrl != null -> "${manufacturer.ifBlank { "Smart TV" }} • Wi-Fi / DLNA ($hostIp)"
            avTransportControlUrl != null -> "${manufacturer.ifBlank { "Smart TV" }} • DLNA ($hostIp)"
            dialAppUrl != null -> "${manufacturer.ifBlank { "Smart TV" }} • YouTube TV ($hostIp)"
            else -> "Smart TV ($hostIp)"
        }
    }
}
