/*
 * Undoes fullscreen when the effect leaves composition: it releases the orientation request and
 * shows the system bars again.
 */
package com.garvivo.app.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

internal class FullscreenDisposableEffect(
    private val isTvDevice: Boolean,
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        // Orientation is reset only when isTvDevice is false; the system bars are shown on every
        // device.
        if (!isTvDevice) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        // If the activity or its window is null, this step is skipped with no error.
        activity?.window?.let { win ->
            WindowCompat.getInsetsController(win, win.decorView)
                .show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
