/*
 * Click handler that counts the interaction and calls onNext only when hasNext is true.
 */
package com.garvivo.app.ui.components

import androidx.compose.runtime.MutableIntState

internal class NextAction(
    private val hasNext: Boolean,
    private val onNext: () -> Unit,
    private val interactionCounter: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // hasNext is fixed when the instance is built, so a stale instance keeps its old answer.
        if (hasNext) {
            interactionCounter.intValue++
            onNext()
        }
    }
}
