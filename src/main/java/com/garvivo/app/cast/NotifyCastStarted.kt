/*
 * Runs the phone-side callback once, directly in the caller's coroutine.
 */
package com.garvivo.app.cast

// Avisa al teléfono de que el cast ya comenzó.
internal suspend fun notifyCastStarted(onCastStartedOnPhone: () -> Unit) {
    onCastStartedOnPhone()
}
