/*
 * Classifies the device as phone, TV, or car/tablet by checking in order: the UI mode, system
 * features and build-name substrings, then the smallest screen width. isWideOrLandscape builds on
 * detect. It treats any non-phone as wide and otherwise checks the current orientation or aspect
 * ratio.
 */
package com.garvivo.app.ui.util

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build

object DeviceDetector {

    fun detect(context: Context): DeviceFormFactor {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        if (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            return DeviceFormFactor.TV
        }

        val pm = context.packageManager
        val hasLeanbackFeature = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        // Any device without a touchscreen is classed as TV below, whatever its other traits.
        val isTvTouchless = !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)

        // Joins model, product, manufacturer and device into one lowercase string, so the
        // substring checks ignore case; for example "Sony BRAVIA" matches "bravia".
        val manufacturerHint = listOf(
            Build.MODEL,
            Build.PRODUCT,
            Build.MANUFACTURER,
            Build.DEVICE
        ).joinToString(" ").lowercase()

        // Heurística por nombre de modelo/fabricante para detectar televisores
        val looksLikeTv = hasLeanbackFeature ||
            isTvTouchless ||
            manufacturerHint.contains("tv") ||
            manufacturerHint.contains("aft") ||
            manufacturerHint.contains("bravia") ||
            manufacturerHint.contains("mitv") ||
            manufacturerHint.contains("smarttv") ||
            manufacturerHint.contains("firetv") ||
            manufacturerHint.contains("googletv") ||
            manufacturerHint.contains("shield")

        if (looksLikeTv) {
            return DeviceFormFactor.TV
        }

        // Reached only when no TV hint matched. A plain substring such as "car" matches any name
        // that contains it.
        if (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_CAR ||
            manufacturerHint.contains("auto") ||
            manufacturerHint.contains("car")
        ) {
            return DeviceFormFactor.CAR_OR_TABLET
        }

        val smallestWidthDp = context.resources.configuration.smallestScreenWidthDp
        // A smallest width of 600dp returns CAR_OR_TABLET, while 411dp falls through to PHONE.
        if (smallestWidthDp >= 540) {
            return DeviceFormFactor.CAR_OR_TABLET
        }

        return DeviceFormFactor.PHONE
    }

    fun isWideOrLandscape(context: Context): Boolean {
        val form = detect(context)
        if (form == DeviceFormFactor.TV || form == DeviceFormFactor.CAR_OR_TABLET) return true
        val config = context.resources.configuration
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE ||
            config.screenWidthDp > config.screenHeightDp
    }
}
