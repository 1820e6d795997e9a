/*
 * Callback that makes Shorts the current tab on every call, opening it on the short given.
 */
package com.garvivo.app

import androidx.compose.runtime.MutableState
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.viewmodel.VideoViewModel

internal class SelectShortsTab(
    private val currentTab: MutableState<VideoTab>,
    private val videoViewModel: VideoViewModel,
) : (VideoItem) -> Unit {
    override fun invoke(short: VideoItem) {
        videoViewModel.openShort(short)
        currentTab.value = VideoTab.SHORTS
    }
}
