/*
 * Returns "lk_" followed by the video id, so one video gets a different key in each section.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoItem

private object LikedKey : (VideoItem) -> Any { override operator fun invoke(video: VideoItem): Any = "lk_${video.id}" }
