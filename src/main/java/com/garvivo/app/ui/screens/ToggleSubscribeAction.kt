/*
 * Click handler that toggles the subscription to the current video's author by passing its id,
 * name and avatar to the view model.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.viewmodel.VideoViewModel

internal class ToggleSubscribeAction(private val viewModel: VideoViewModel, private val currentVideo: VideoItem) : () -> Unit {
    override fun invoke() { viewModel.toggleSubscribe(currentVideo.authorId, currentVideo.author, currentVideo.authorAvatarUrl) }
}
