/*
 * Deletes the current video's download, closes the delete dialog and shows a short toast, all in
 * one callback.
 */
package com.garvivo.app.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.viewmodel.VideoViewModel

internal class DeleteDownloadAndNotify(
    private val viewModel: VideoViewModel,
    private val currentVideo: VideoItem,
    private val context: Context,
    private val showDeleteDownloadDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Uses the id of the video captured at construction, not whatever video is current at the
        // time of the call.
        viewModel.deleteDownload(currentVideo.id)
        showDeleteDownloadDialog.value = false
        // Shown right after deleteDownload returns; nothing here waits for or checks its outcome.
        Toast.makeText(context, "Descarga eliminada", Toast.LENGTH_SHORT).show()
    }
}
