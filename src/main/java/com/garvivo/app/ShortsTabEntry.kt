/*
 * Suspending effect body that notifies the view model if Shorts is the current tab when it runs.
 */
package com.garvivo.app

import androidx.compose.runtime.MutableState

import com.garvivo.app.ui.viewmodel.VideoViewModel

import kotlinx.coroutines.CoroutineScope

internal class ShortsTabEntry(
    private val videoViewModel: VideoViewModel,
    private val currentTab: MutableState<VideoTab>,
) {
    suspend operator fun CoroutineScope.invoke() {
        // Reads the tab once, so later tab switches are not seen unless the effect is launched
        // again.
        if (currentTab.value == VideoTab.SHORTS) {
            videoViewModel.onShortsTabEntered()
        }
    }
}
