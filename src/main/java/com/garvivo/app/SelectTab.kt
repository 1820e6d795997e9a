/*
 * Callback fixed to one tab when built; each call makes that tab the current one.
 */
package com.garvivo.app

import androidx.compose.runtime.MutableState

private class SelectTab(
    private val tab: VideoTab,
    private val currentTab: MutableState<VideoTab>,
) : () -> Unit {
    override fun invoke() {
        currentTab.value = tab
    }
}
