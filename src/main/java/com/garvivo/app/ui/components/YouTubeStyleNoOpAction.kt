/*
 * Stateless singleton callback whose invoke does nothing at all.
 */
package com.garvivo.app.ui.components

internal object YouTubeStyleNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
