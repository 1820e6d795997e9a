/*
 * Passes its captured video to the supplied more-options callback each time it is invoked.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoItem

private class WatchLaterMoreAction(
    private val onMoreClick: (VideoItem) -> Unit,
    private val video: VideoItem
) : () -> Unit {
    override operator fun invoke() {
        onMoreClick(video)
    }
}
