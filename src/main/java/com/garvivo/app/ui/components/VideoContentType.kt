/*
 * Resolves the content type for an index by applying contentType to the video at that index.
 */
package com.garvivo.app.ui.components

import com.garvivo.app.data.model.VideoItem

internal class VideoContentType(
    private val contentType: (VideoItem) -> Any?,
    private val items: List<VideoItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
