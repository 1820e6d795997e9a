/*
 * Maps a video to "wl_" plus its id, distinct from the "dl_" and "lk_" keys.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoItem

private object WatchLaterKey : (VideoItem) -> Any { override operator fun invoke(video: VideoItem): Any = "wl_${video.id}" }
