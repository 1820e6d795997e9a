/*
 * Maps a video to its id, usable as a grid item key.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoItem

internal object VideoItemIdSelector : (VideoItem) -> Any? {
    override fun invoke(video: VideoItem) = video.id
}
