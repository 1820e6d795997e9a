/*
 * Wraps a play-now callback so one call plays, then dismisses.
 */
package com.garvivo.app.ui.components

internal class PlayNowAction(
    private val onPlayNow: () -> Unit,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() { onPlayNow(); onDismiss() }
}
