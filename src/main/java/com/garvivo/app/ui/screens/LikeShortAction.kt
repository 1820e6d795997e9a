/*
 * Click handler that forwards its short to the view model's like toggle.
 */
package com.garvivo.app.ui.screens

internal class LikeShortAction(
    private val viewModel: com.garvivo.app.ui.viewmodel.VideoViewModel,
    private val shortItem: com.garvivo.app.data.model.VideoItem,
) : () -> Unit {
        override fun invoke() {
            viewModel.toggleLike(shortItem)
        }
    }
