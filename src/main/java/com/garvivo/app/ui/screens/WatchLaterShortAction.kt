/*
 * Click handler that toggles the short's Watch Later membership through the view model and
 * announces the outcome in a toast.
 */
package com.garvivo.app.ui.screens

import android.content.Context
import android.widget.Toast
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.viewmodel.VideoViewModel

internal class WatchLaterShortAction(
    private val viewModel: VideoViewModel,
    private val shortItem: VideoItem,
    private val context: Context,
) : () -> Unit {
        override fun invoke() {
            // True means the short was added and selects the saved message; false means it was
            // removed.
            val added = viewModel.toggleWatchLater(shortItem)
            Toast.makeText(
                context,
                if (added) "Guardado en Ver más tarde" else "Quitado de Ver más tarde",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
