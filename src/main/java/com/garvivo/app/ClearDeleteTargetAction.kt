/*
 * Cancel counterpart to DeleteDownloadAction: it resets the shared target state to null without
 * deleting anything.
 */
package com.garvivo.app

import androidx.compose.runtime.MutableState
import com.garvivo.app.data.model.VideoItem

class ClearDeleteTargetAction(
    private val deleteDownloadTarget: MutableState<VideoItem?>,
) : () -> Unit {
    override fun invoke() {
        deleteDownloadTarget.value = null
    }
}
