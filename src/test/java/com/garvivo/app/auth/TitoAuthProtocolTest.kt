/*
 * Plain JVM tests, without a Robolectric runner, of TitoAuthProtocol's payload parsing and its
 * local session check against a fixed clock. session() writes a success payload with the given
 * fields and parses it, and its !! fails the test if parsing returns null.
 */
package com.garvivo.app.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TitoAuthProtocolTest {
    /**
     * A fixed "now" keeps expiry arithmetic repeatable; day is 24 × 3600 × 1000 ms.
     */
    private val now = 1_800_000_000_000L
    private val day = 86_400_000L

    private fun session(expiresAt: Long, video: Boolean = true, soon: Boolean = false, serverTime: Long = now) =
        TitoAuthProtocol.parseSuccessPayload(
            """{"ok":true,"token":"t1","serverTimeMs":$serverTime,"client":{"username":"ana","fullName":"Ana",
            "expiresAt":$expiresAt,"isExpiringSoon":$soon,"apps":{"music":true,"video":$video}}}"""
        )!!

    /**
     * Any result other than Blocked, including null, fails here with a ClassCastException.
     */
    private fun blockedCode(s: TitoClientSession) =
        (TitoAuthProtocol.evaluateLocalSession(s, "video", now) as TitoAuthState.Blocked).code

    @Test
    fun localSessionRules() {
        // Expiring soon still passes; only the colour changes.
        val soon = session(now + 2 * day, soon = true)
        assertTrue(soon.isExpiringSoon)
        assertNull(TitoAuthProtocol.evaluateLocalSession(soon, "video", now))
        // Expiry is reached at expiresAt itself, and the message names the date.
        val expired = session(now)
        val blocked = TitoAuthProtocol.evaluateLocalSession(expired, "video", now) as TitoAuthState.Blocked
        assertEquals("SUBSCRIPTION_EXPIRED", blocked.code)
        assertTrue(blocked.message.contains(expired.formattedExpiry()))
        assertEquals("ana", blocked.username)
        // The app check comes first, even for an expired session.
        assertEquals("APP_NOT_INCLUDED", blockedCode(session(now - day, video = false)))
        // A clock more than two minutes behind the last server time counts as expired.
        assertEquals("SUBSCRIPTION_EXPIRED", blockedCode(session(now + day, serverTime = now + 121_000)))
        // A server time 119 000 ms ahead of now is one second inside the limit, so the session
        // passes. At 121 000 ms it is one second past the limit.
        assertNull(TitoAuthProtocol.evaluateLocalSession(session(now + day, serverTime = now + 119_000), "video", now))
    }

    @Test
    fun payloadParsing() {
        // A success needs ok true and a token. Without a token the result is null, unless a
        // fallback token is given, as "old" is below.
        assertNull(TitoAuthProtocol.parseSuccessPayload("""{"ok":false,"client":{}}"""))
        assertNull(TitoAuthProtocol.parseSuccessPayload("""{"ok":true,"client":{}}"""))
        assertEquals("old", TitoAuthProtocol.parseSuccessPayload("""{"ok":true,"client":{}}""", "old")!!.token)

        val blocked = TitoAuthProtocol.parseDeniedPayload(
            """{"ok":false,"code":"DEVICE_LIMIT_REACHED","message":"Límite","sellerPhone":"+51 9"}""",
            fallbackName = "Ana", fallbackUser = "ana",
        ) as TitoAuthState.Blocked
        // The payload has neither a name nor a user, so the fallbacks are used, and the missing
        // seller name becomes "Soporte".
        assertEquals(listOf("DEVICE_LIMIT_REACHED", "Límite", "Ana", "ana", "Soporte", "+51 9"),
            listOf(blocked.code, blocked.message, blocked.clientName, blocked.username, blocked.sellerName, blocked.sellerPhone))
        // The unrecognised code "BAD" yields LoginRequired carrying the server's message. Text
        // that is not JSON gets the generic message.
        assertEquals(TitoAuthState.LoginRequired("Clave mala"),
            TitoAuthProtocol.parseDeniedPayload("""{"ok":false,"code":"BAD","message":"Clave mala"}"""))
        assertEquals(TitoAuthState.LoginRequired("Error al validar tu cuenta."),
            TitoAuthProtocol.parseDeniedPayload("<html>"))
    }
}
