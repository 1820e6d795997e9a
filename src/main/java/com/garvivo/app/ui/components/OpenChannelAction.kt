/*
 * Opens the channel, then dismisses, as a reusable zero-argument function.
 */
package com.garvivo.app.ui.components

internal class OpenChannelAction(
    private val onOpenChannel: () -> Unit,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() { onOpenChannel(); onDismiss() }
}
