/*
 * Returns each video's id field, giving one string per video.
 */
package com.garvivo.app.ui.components

import com.garvivo.app.data.model.VideoItem

internal object VideoIdSelector : (VideoItem) -> String {
    override fun invoke(video: VideoItem): String = video.id
}
