/*
 * Callback that makes Shorts the current tab on every call.
 */
package com.garvivo.app

import androidx.compose.runtime.MutableState

private class SelectShortsTab(
    private val currentTab: MutableState<VideoTab>,
) : () -> Unit {
    override fun invoke() {
        currentTab.value = VideoTab.SHORTS
    }
}
