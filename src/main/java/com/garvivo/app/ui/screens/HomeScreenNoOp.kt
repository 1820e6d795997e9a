/*
 * A stateless callback that does nothing when invoked, usable as an empty handler.
 */
package com.garvivo.app.ui.screens

private object HomeScreenNoOp : () -> Unit {
    override fun invoke() {
    }
}
