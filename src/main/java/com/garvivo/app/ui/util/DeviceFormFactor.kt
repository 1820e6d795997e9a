/*
 * Three layout categories returned by DeviceDetector; cars and tablets share one value.
 */
package com.garvivo.app.ui.util

enum class DeviceFormFactor {
    PHONE,
    TV,
    CAR_OR_TABLET
}
