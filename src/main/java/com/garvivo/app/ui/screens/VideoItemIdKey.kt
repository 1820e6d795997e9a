/*
 * An index-aware key function that ignores the index and keys each video by its id.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoItem

internal object VideoItemIdKey : (Int, VideoItem) -> Any {
    override fun invoke(index: Int, item: VideoItem): Any = item.id
}
