/*
 * A callback bound to one video that opens its author's channel, passing the author id, name and
 * avatar URL.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.viewmodel.VideoViewModel

private class OpenChannelAction(
    private val viewModel: VideoViewModel,
    private val video: VideoItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.openChannel(video.authorId, video.author, video.authorAvatarUrl)
    }
}
