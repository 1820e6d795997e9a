/*
 * Binds one video to a shared more-menu callback, so invoking it passes that video.
 */
package com.garvivo.app.ui.components

import com.garvivo.app.data.model.VideoItem

internal class MoreMenuClick(
    private val onMoreClick: (VideoItem) -> Unit,
    private val video: VideoItem,
) : () -> Unit {
    override fun invoke() {
        onMoreClick(video)
    }
}
