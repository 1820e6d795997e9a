/*
 * Turns a per-item key function into an index lookup; out-of-range indexes throw.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoItem

private class ShortsItemKeyLookup(
    private val key: (VideoItem) -> Any,
    private val items: List<VideoItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
