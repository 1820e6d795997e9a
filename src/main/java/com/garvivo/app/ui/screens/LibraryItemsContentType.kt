/*
 * Turns a lazy-list index into a content type by passing the video at that index to contentType,
 * which may return null.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoItem

/**
 * @see androidx.compose.foundation.lazy.items
 */
internal class LibraryItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<VideoItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
