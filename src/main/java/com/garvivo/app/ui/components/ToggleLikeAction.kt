/*
 * Toggles like, then dismisses.
 */
package com.garvivo.app.ui.components

internal class ToggleLikeAction(
    private val onToggleLike: () -> Unit,
    private val onDismiss: () -> Unit
) : Function0<Unit> {
    /**
     * The lambda is called at once, so invoke yields Unit.
     */
    override fun invoke() = { onToggleLike(); onDismiss() }()
}
