/*
 * Maps a list index to its comment's key through the given selector; an index outside items
 * throws.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoComment

internal class CommentItemsKey(
    private val key: (VideoComment) -> Any,
    private val items: List<VideoComment>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
