/*
 * Suspends for 90 ms, then requests focus for settings and ignores any failure, such as an
 * unattached requester.
 */
package com.garvivo.app.ui.screens

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

internal suspend fun requestSettingsFocus(settingsFocusRequester: FocusRequester) {
    delay(90)
    runCatching { settingsFocusRequester.requestFocus() }
}
