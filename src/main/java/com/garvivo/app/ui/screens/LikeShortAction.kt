/*
 * Click handler that forwards its short to the view model's like toggle.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.viewmodel.VideoViewModel

internal class LikeShortAction(
    private val viewModel: VideoViewModel,
    private val shortItem: VideoItem,
) : () -> Unit {
        override fun invoke() {
            viewModel.toggleLike(shortItem)
        }
    }
