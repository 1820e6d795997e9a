/*
 * Maps a video to "dl_" plus its id, distinct from the watch-later and liked keys.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoItem

private object DownloadKey : (VideoItem) -> Any { override operator fun invoke(video: VideoItem): Any = "dl_${video.id}" }
