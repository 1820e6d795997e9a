/*
 * DisposableEffect result that detaches a lifecycle observer from its owner when the effect leaves
 * composition or restarts.
 */
package com.garvivo.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ObserverDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Removal only works with the same owner and observer instance that were registered.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
