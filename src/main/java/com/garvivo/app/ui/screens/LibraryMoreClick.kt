/*
 * Binds one video to a more-options callback, so that a caller can fire that callback with no
 * arguments.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoItem

internal class LibraryMoreClick(private val onMoreClick: (VideoItem) -> Unit, private val video: VideoItem) : () -> Unit {
    override fun invoke() {
        onMoreClick(video)
    }
}
