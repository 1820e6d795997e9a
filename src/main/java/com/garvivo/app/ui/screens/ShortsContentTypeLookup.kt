/*
 * Turns a per-item content-type function into an index lookup that reads items by position;
 * out-of-range indexes throw.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoItem

private class ShortsContentTypeLookup(
    private val contentType: (VideoItem) -> Any?,
    private val items: List<VideoItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
