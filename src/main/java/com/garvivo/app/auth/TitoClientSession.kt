/*
 * The signed-in session as TitoAuthProtocol.parseSuccessPayload builds it and
 * TitoSubscriptionManager stores it as Gson JSON. Times are epoch milliseconds.
 */
package com.garvivo.app.auth

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class TitoClientSession(
    val token: String,
    val username: String,
    val fullName: String,
    val planType: String,
    val trialDays: Int,
    val musicEnabled: Boolean,
    val videoEnabled: Boolean,
    val moviesEnabled: Boolean,
    val expiresAtMs: Long,
    val daysRemaining: Int,
    val isExpiringSoon: Boolean,
    val sellerName: String,
    val sellerPhone: String,
    val lastSeenServerTimeMs: Long,
    val savedAtMs: Long,
) {
    /** The app ids are the server's "apps" keys: music, video, movies. */
    fun includesApp(appId: String): Boolean = when (appId) {
        "music" -> musicEnabled
        "video" -> videoEnabled
        "movies" -> moviesEnabled
        else -> false
    }

    fun formattedExpiry(): String =
        SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(expiresAtMs))

    /** A trial plan shows its day count; any other plan shows its name, e.g. "Mensual". */
    fun planDisplay(): String = when (planType.uppercase()) {
        "PRUEBA", "TRIAL" -> "Prueba ($trialDays días)"
        else -> planType.lowercase().replaceFirstChar { it.titlecase() }
    }
}
