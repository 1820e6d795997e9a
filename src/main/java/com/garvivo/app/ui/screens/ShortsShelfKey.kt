/*
 * Maps a short to a list key by prefixing its id with shelf_.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoItem

internal class ShortsShelfKey : (VideoItem) -> String {
    override fun invoke(item: VideoItem): String {
        return "shelf_${item.id}"
    }
}
