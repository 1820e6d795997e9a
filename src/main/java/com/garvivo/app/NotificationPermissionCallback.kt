/*
 * Receives a notification permission result and takes no action on either outcome.
 */
package com.garvivo.app

object NotificationPermissionCallback : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
    }
}
