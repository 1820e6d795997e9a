/*
 * Click handler that forwards the captured video's author id, name and avatar URL to the view
 * model's openChannel.
 */
package com.garvivo.app.ui.components

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.viewmodel.VideoViewModel

internal class OpenChannelClick(
    private val viewModel: VideoViewModel,
    private val video: VideoItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.openChannel(video.authorId, video.author, video.authorAvatarUrl)
    }
}
