/*
 * Click handler that minimizes the player and then opens the channel of the current video.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.viewmodel.VideoViewModel

internal class OpenChannelAction(private val viewModel: VideoViewModel, private val currentVideo: VideoItem) : () -> Unit {
    /**
     * The channel id, name and avatar all come from the video captured when this action was built.
     */
    override fun invoke() { viewModel.minimizePlayer(); viewModel.openChannel(currentVideo.authorId, currentVideo.author, currentVideo.authorAvatarUrl) }
}
