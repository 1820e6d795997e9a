/*
 * Closed set of auth outcomes that when-expressions can match exhaustively; Blocked carries the
 * refusal code, message and seller contact, and Authenticated carries the session.
 */
package com.garvivo.app.auth

sealed class TitoAuthState {
    object Checking : TitoAuthState()
    data class LoginRequired(val errorMessage: String? = null) : TitoAuthState()
    data class Blocked(
        val code: String,
        val message: String,
        val clientName: String,
        val username: String,
        val expiresAtMs: Long,
        val sellerName: String,
        val sellerPhone: String,
    ) : TitoAuthState()
    data class Authenticated(val session: TitoClientSession) : TitoAuthState()
}
