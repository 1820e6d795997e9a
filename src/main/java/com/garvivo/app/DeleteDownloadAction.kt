/*
 * Handles a confirmed download deletion: it asks the view model to delete the target's download,
 * clears the shared pending-target state and then shows a short toast.
 */
package com.garvivo.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.viewmodel.VideoViewModel

class DeleteDownloadAction(
    private val videoViewModel: VideoViewModel,
    private val target: VideoItem,
    private val context: Context,
    private val deleteDownloadTarget: MutableState<VideoItem?>,
) : () -> Unit {
    override fun invoke() {
        videoViewModel.deleteDownload(target.id)
        deleteDownloadTarget.value = null
        Toast.makeText(context, "Descarga eliminada", Toast.LENGTH_SHORT).show()
    }
}
