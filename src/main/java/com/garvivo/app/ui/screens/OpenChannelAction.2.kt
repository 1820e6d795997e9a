/*
 * Click handler that asks the view model to open the short's channel, passing the author id, name
 * and avatar URL.
 */
package com.garvivo.app.ui.screens

private class OpenChannelAction(
    private val viewModel: com.garvivo.app.ui.viewmodel.VideoViewModel,
    private val shortItem: com.garvivo.app.data.model.VideoItem,
) : () -> Unit {
        override fun invoke() {
            viewModel.openChannel(shortItem.authorId, shortItem.author, shortItem.authorAvatarUrl)
        }
    }
