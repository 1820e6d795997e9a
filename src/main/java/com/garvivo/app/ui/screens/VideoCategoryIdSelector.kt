/*
 * Maps a category to its id, usable as a list item key.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoCategory

internal object VideoCategoryIdSelector : (VideoCategory) -> Any? {
    override fun invoke(category: VideoCategory) = category.id
}
