/*
 * Toggles like, then dismisses.
 */
package com.garvivo.app.ui.components

internal class ToggleLikeAction(
    private val onToggleLike: () -> Unit,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() { onToggleLike(); onDismiss() }
}
