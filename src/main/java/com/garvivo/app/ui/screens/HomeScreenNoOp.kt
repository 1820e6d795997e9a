/*
 * A stateless callback that does nothing when invoked, usable as an empty handler.
 */
package com.garvivo.app.ui.screens

internal object HomeScreenNoOp : () -> Unit {
    override fun invoke() {
    }
}
