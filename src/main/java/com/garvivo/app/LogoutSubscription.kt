/*
 * Callback that logs out through the held subscription manager on each call.
 */
package com.garvivo.app

import com.garvivo.app.auth.TitoSubscriptionManager

private class LogoutSubscription(
    private val subMgr: TitoSubscriptionManager,
) : () -> Unit {
    override fun invoke() {
        subMgr.logout()
    }
}
