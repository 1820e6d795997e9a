/*
 * Each call flips the shared boolean state, so Compose readers of it recompose.
 */
package com.garvivo.app.auth

import androidx.compose.runtime.MutableState

internal class TogglePasswordVisibility(
    private val showPass: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPass.value = !showPass.value
    }
}
