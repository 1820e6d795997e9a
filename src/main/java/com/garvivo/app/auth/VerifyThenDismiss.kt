/*
 * Wraps two callbacks as one action: verification runs first, then dismiss.
 */
package com.garvivo.app.auth

internal class VerifyThenDismiss(
    private val onVerifyNow: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onVerifyNow()
        onDismiss()
    }
}
