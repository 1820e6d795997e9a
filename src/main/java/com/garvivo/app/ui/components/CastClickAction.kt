/*
 * Click handler that counts the interaction first and then calls onCastClick, so the count rises
 * even if that throws.
 */
package com.garvivo.app.ui.components

import androidx.compose.runtime.MutableIntState

internal class CastClickAction(
    private val onCastClick: () -> Unit,
    private val interactionCounter: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        interactionCounter.intValue++
        onCastClick()
    }
}
