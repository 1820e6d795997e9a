/*
 * A callback bound to one video that minimizes the player and then opens its author's channel,
 * passing the author id, name and avatar URL.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.viewmodel.VideoViewModel

internal class OpenChannelAction(
    private val viewModel: VideoViewModel,
    private val video: VideoItem,
) : () -> Unit {
    /**
     * The channel id, name and avatar all come from the video captured when this action was built.
     * Minimizing is harmless from Shorts, where no watch screen is expanded.
     */
    override fun invoke() {
        viewModel.minimizePlayer()
        viewModel.openChannel(video.authorId, video.author, video.authorAvatarUrl)
    }
}
