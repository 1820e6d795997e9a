/*
 * Builds a fixed dark Material 3 color scheme from the palette and wraps the content in
 * MaterialTheme with it. It also paints the status and navigation bars to match the background.
 * The window change runs in a SideEffect, so it is reapplied after every successful composition,
 * and it is skipped in edit mode.
 */
package com.garvivo.app.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val GarviVoColorScheme = darkColorScheme(
    primary = YtRed,
    onPrimary = YtTextPrimary,
    secondary = YtBlueAccent,
    onSecondary = YtBackground,
    background = YtBackground,
    onBackground = YtTextPrimary,
    surface = YtSurface,
    onSurface = YtTextPrimary,
    surfaceVariant = YtSurfaceElevated,
    onSurfaceVariant = YtTextSecondary
)

@Composable
fun GarviVoTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // Skipped in edit mode, so only a running app touches the window.
    if (!view.isInEditMode) {
        SideEffect {
            // The as? cast yields null for a non-Activity context, and then the bars are left
            // untouched.
            val window = (view.context as? Activity)?.window
            window?.let {
                it.statusBarColor = YtBackground.toArgb()
                it.navigationBarColor = YtBackground.toArgb()
                val controller = WindowCompat.getInsetsController(it, view)
                // False requests light bar icons, which suit the dark background.
                controller.isAppearanceLightStatusBars = false
                controller.isAppearanceLightNavigationBars = false
            }
        }
    }
    MaterialTheme(
        colorScheme = GarviVoColorScheme,
        typography = GarviVoTypography,
        content = content
    )
}
