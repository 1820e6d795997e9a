/*
 * Toggles watch-later, then dismisses; dismissal runs only after the toggle returns.
 */
package com.garvivo.app.ui.components

internal class ToggleWatchLaterAction(
    private val onToggleWatchLater: () -> Unit,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() { onToggleWatchLater(); onDismiss() }
}
