/*
 * Returns null for every short, giving all items one shared content type.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoItem

private class ShortsNoContentType : (VideoItem) -> Nothing? {
    override fun invoke(value: VideoItem): Nothing? {
        return null
    }
}
