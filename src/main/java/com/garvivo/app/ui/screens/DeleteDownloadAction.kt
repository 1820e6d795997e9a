/*
 * Zero-argument callback that, when invoked, asks the view model to delete the download matching
 * the captured video's id.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.viewmodel.VideoViewModel

internal class DeleteDownloadAction(
    private val viewModel: VideoViewModel,
    private val video: VideoItem
) : () -> Unit {
    override operator fun invoke() {
        viewModel.deleteDownload(video.id)
    }
}
