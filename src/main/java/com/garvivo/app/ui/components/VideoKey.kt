/*
 * Turns a per-video key function into an index lookup over items.
 */
package com.garvivo.app.ui.components

import com.garvivo.app.data.model.VideoItem

internal class VideoKey(
    private val key: (VideoItem) -> Any,
    private val items: List<VideoItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
