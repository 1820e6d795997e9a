/*
 * Callback that asks the held subscription manager to verify right away.
 */
package com.garvivo.app

import com.garvivo.app.auth.TitoSubscriptionManager

private class VerifySubscription(
    private val subMgr: TitoSubscriptionManager,
) : () -> Unit {
    override fun invoke() {
        subMgr.verifyNow()
    }
}
