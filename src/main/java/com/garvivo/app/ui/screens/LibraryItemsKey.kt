/*
 * Turns a lazy-list index into a key by passing the video at that index to the supplied key
 * function.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoItem

/**
 * @see androidx.compose.foundation.lazy.items
 */
internal class LibraryItemsKey(private val key: (Any) -> Any, private val items: List<VideoItem>) : (Int) -> Any? {
    /**
     * An index outside items throws from the list lookup before key runs.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
