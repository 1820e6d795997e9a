/*
 * Shares a video as plain text through the system chooser, then dismisses.
 */
package com.garvivo.app.ui.components

import android.content.Context
import android.content.Intent

import com.garvivo.app.data.model.VideoItem

internal class ShareVideoAction(
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val video: VideoItem
) : () -> Unit {
    override fun invoke() {
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, video.title)
            // The body is the title plus a short link built from the video id.
            putExtra(Intent.EXTRA_TEXT, "${video.title} - https://youtu.be/${video.id}")
        }
        context.startActivity(Intent.createChooser(sendIntent, "Compartir con"))
        onDismiss()
    }
}
