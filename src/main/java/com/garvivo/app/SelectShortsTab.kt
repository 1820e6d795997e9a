/*
 * Callback that makes Shorts the current tab on every call.
 */
package com.garvivo.app

import androidx.compose.runtime.MutableState

internal class SelectShortsTab(
    private val currentTab: MutableState<VideoTab>,
) : () -> Unit {
    override fun invoke() {
        currentTab.value = VideoTab.SHORTS
    }
}
