/*
 * Click handler that toggles the current video's watch-later state in VideoViewModel, then
 * confirms with a short toast.
 */
package com.garvivo.app.ui.screens

import android.content.Context
import android.widget.Toast

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.viewmodel.VideoViewModel

class WatchLaterToggleAction(
    private val viewModel: VideoViewModel,
    private val currentVideo: VideoItem,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleWatchLater(currentVideo)
        // The toast text is fixed, so it reads the same whether the video was just saved or
        // removed.
        Toast.makeText(context, "Opción de ver más tarde actualizada", Toast.LENGTH_SHORT).show()
    }
}
