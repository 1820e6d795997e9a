/*
 * Wraps two callbacks as one action: logout runs first, then dismiss.
 */
package com.garvivo.app.auth

internal class LogoutThenDismiss(
    private val onLogout: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onLogout()
        onDismiss()
    }
}
