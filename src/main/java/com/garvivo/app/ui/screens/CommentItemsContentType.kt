/*
 * Maps a list index to its comment's content type through the given function, reading the same
 * items list it was built with.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoComment

internal class CommentItemsContentType(
    private val contentType: (VideoComment) -> Any?,
    private val items: List<VideoComment>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
