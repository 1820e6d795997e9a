/*
 * Maps a category to its id, for use as a stable list item key.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoCategory

private object VideoCategoryKey : (VideoCategory) -> Any? {
    override fun invoke(category: VideoCategory): Any = category.id
}
