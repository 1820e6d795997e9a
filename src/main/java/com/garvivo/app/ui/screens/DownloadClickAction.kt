/*
 * Click handler for the download chip that picks one of three outcomes from two flags fixed at
 * construction.
 */
package com.garvivo.app.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.viewmodel.VideoViewModel


class DownloadClickAction(
    private val isDownloaded: Boolean,
    private val isDownloading: Boolean,
    private val viewModel: VideoViewModel,
    private val currentVideo: VideoItem,
    private val context: Context,
    private val showDeleteDownloadDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A finished download only raises the delete-confirmation flag, and nothing is removed
        // here. While a download is in progress neither branch runs, so the click does nothing.
        // Otherwise the download starts and a toast confirms it.
        if (isDownloaded) {
            showDeleteDownloadDialog.value = true
        }
        else if (!isDownloading) {
            viewModel.downloadVideo(currentVideo)
            Toast.makeText(
                context,
                "Descargando video para ver sin internet...",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
