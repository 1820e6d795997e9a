/*
 * Draws the eye icon from the flag that TogglePasswordVisibility flips, so both must be given the
 * same MutableState instance for the icon to track the toggle.
 */
package com.garvivo.app.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class PasswordVisibilityIcon(
    private val showPass: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // VisibilityOff shows while the password is visible, Visibility while it is hidden; no
        // content description is given.
        Icon(
            if (showPass.value) Icons.Filled.VisibilityOff
            else Icons.Filled.Visibility,
            null,
            tint = Color(0xFF98A2B3)
        )
    }
}
