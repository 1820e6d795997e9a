/*
 * Binds one video to the more-options handler, so invoking it passes that video along.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoItem

internal class DownloadMoreAction(
    private val onMoreClick: (VideoItem) -> Unit,
    private val video: VideoItem
) : () -> Unit {
    override operator fun invoke() {
        onMoreClick(video)
    }
}
