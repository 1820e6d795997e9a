/*
 * Binds a video to the given handler, producing a no-argument callback that passes that video.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoItem

internal class MoreClickAction(
    private val onMoreClick: (VideoItem) -> Unit,
    private val video: VideoItem,
) : () -> Unit {
    override fun invoke() {
        onMoreClick(video)
    }
}
