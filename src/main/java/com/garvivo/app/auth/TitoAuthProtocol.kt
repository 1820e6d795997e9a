/*
 * Turns a server address and auth-server JSON into sessions and auth states. parseSuccessPayload
 * builds a TitoClientSession from an ok response, and parseDeniedPayload maps a refusal to Blocked
 * or LoginRequired. evaluateLocalSession re-checks a stored session offline against an app id and
 * the clock. Neither parser throws, because bad JSON ends in null or LoginRequired.
 */
package com.garvivo.app.auth

import com.google.gson.JsonObject
import com.google.gson.JsonParser

object TitoAuthProtocol {

    const val DEFAULT_SERVER_URL = "https://auth-server.example"

    fun normalizeServerUrl(raw: String): String {
        val trimmed = raw.trim().trimEnd('/')
        if (trimmed.isBlank()) return DEFAULT_SERVER_URL
        return when {
            trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
            else -> "https://$trimmed"
        }
    }

    /**
     * Returns null when nothing blocks the session; otherwise returns Blocked built from stored
     * fields. The app check runs first, so a session that lacks the app and has also expired
     * reports APP_NOT_INCLUDED.
     */
    fun evaluateLocalSession(
        session: TitoClientSession,
        appId: String,
        nowMs: Long = System.currentTimeMillis(),
    ): TitoAuthState? {
        if (session.includesApp(appId).not()) {
            return TitoAuthState.Blocked(
                code = "APP_NOT_INCLUDED",
                message = "Tu suscripción actual no incluye acceso a esta aplicación.",
                clientName = session.fullName,
                username = session.username,
                expiresAtMs = session.expiresAtMs,
                sellerName = session.sellerName,
                sellerPhone = session.sellerPhone,
            )
        }
        // The local clock may lag the last server time by at most two minutes; otherwise the session is treated as expired.
        val stillValid = nowMs + 120_000L >= session.lastSeenServerTimeMs &&
                nowMs < session.expiresAtMs
        // Example: lastSeenServerTimeMs 1,000,000 and nowMs 870,000 give 990,000, which is below
        // it, so the session is blocked. nowMs equal to expiresAtMs also counts as expired.
        if (!stillValid) {
            return TitoAuthState.Blocked(
                code = "SUBSCRIPTION_EXPIRED",
                message = "Tu suscripción venció el ${session.formattedExpiry()}. Realiza tu pago para continuar.",
                clientName = session.fullName,
                username = session.username,
                expiresAtMs = session.expiresAtMs,
                sellerName = session.sellerName,
                sellerPhone = session.sellerPhone,
            )
        }
        return null
    }

    /**
     * Returns null unless ok is true, a client object exists and a token is found; a blank or
     * missing response token falls back to existingToken.
     */
    fun parseSuccessPayload(rawJson: String, existingToken: String? = null): TitoClientSession? {
        return try {
            val obj = JsonParser.parseString(rawJson).asJsonObject
            if (!obj.optBool("ok")) return null
            val client = obj.getAsJsonObject("client") ?: return null
            // When apps is absent, every app flag stays false.
            val apps = client.getAsJsonObject("apps")
            val token = obj.optString("token").ifBlank { existingToken.orEmpty() }
            if (token.isBlank()) return null
            val nowMs = System.currentTimeMillis()
            // Without serverTimeMs the local clock is used, so the lag check in
            // evaluateLocalSession starts from the save time.
            val lastSeenServerTimeMs = obj.optLong("serverTimeMs", nowMs)
            // Missing fields take the defaults below; expiresAt defaults to 0, which
            // evaluateLocalSession treats as already expired.
            TitoClientSession(
                token = token,
                username = client.optString("username"),
                fullName = client.optString("fullName"),
                planType = client.optString("planType", "MENSUAL"),
                trialDays = client.optInt("trialDays", 3),
                musicEnabled = apps?.optBool("music") ?: false,
                videoEnabled = apps?.optBool("video") ?: false,
                moviesEnabled = apps?.optBool("movies") ?: false,
                expiresAtMs = client.optLong("expiresAt"),
                daysRemaining = client.optInt("daysRemaining"),
                isExpiringSoon = client.optBool("isExpiringSoon"),
                sellerName = client.optString("sellerName", "Soporte"),
                sellerPhone = client.optString("sellerPhone"),
                lastSeenServerTimeMs = lastSeenServerTimeMs,
                savedAtMs = nowMs,
            )
        } catch (e: Exception) {
            // A non-object root or an unconvertible value gives null instead of an exception.
            null
        }
    }

    /**
     * Listed codes become Blocked with the caller's fallback name and user, because only expiry
     * and seller fields are read from this payload. Any other code, including the UNKNOWN default,
     * becomes LoginRequired with the server message.
     */
    fun parseDeniedPayload(
        rawJson: String,
        fallbackName: String = "",
        fallbackUser: String = "",
    ): TitoAuthState {
        return try {
            val obj = JsonParser.parseString(rawJson).asJsonObject
            val code = obj.optString("code", "UNKNOWN")
            val message = obj.optString("message", "No pudimos validar tu acceso.")
            when (code) {
                "SUBSCRIPTION_EXPIRED",
                "ACCOUNT_INACTIVE",
                "DEVICE_UNLINKED",
                "APP_NOT_INCLUDED",
                "DEVICE_LIMIT_REACHED",
                "ACCOUNT_DELETED" -> {
                    TitoAuthState.Blocked(
                        code = code,
                        message = message,
                        clientName = fallbackName,
                        username = fallbackUser,
                        expiresAtMs = obj.optLong("expiresAt"),
                        sellerName = obj.optString("sellerName", "Soporte"),
                        sellerPhone = obj.optString("sellerPhone"),
                    )
                }
                else -> {
                    TitoAuthState.LoginRequired(message)
                }
            }
        } catch (e: Exception) {
            TitoAuthState.LoginRequired("Error al validar tu cuenta.")
        }
    }

    /**
     * Each opt helper returns def for a missing or JSON-null key; a present value that cannot
     * convert still throws, and the callers' try blocks catch that.
     */
    private fun JsonObject.optString(key: String, def: String = ""): String =
        get(key)?.takeIf { !it.isJsonNull }?.asString ?: def

    private fun JsonObject.optLong(key: String, def: Long = 0L): Long =
        get(key)?.takeIf { !it.isJsonNull }?.asLong ?: def

    private fun JsonObject.optInt(key: String, def: Int = 0): Int =
        get(key)?.takeIf { !it.isJsonNull }?.asInt ?: def

    private fun JsonObject.optBool(key: String, def: Boolean = false): Boolean =
        get(key)?.takeIf { !it.isJsonNull }?.asBoolean ?: def
}
