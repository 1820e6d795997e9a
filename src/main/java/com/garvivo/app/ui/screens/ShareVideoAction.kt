/*
 * Click handler that shares the current video as plain text through the system chooser.
 */
package com.garvivo.app.ui.screens

import android.content.Context
import android.content.Intent

import com.garvivo.app.data.model.VideoItem


class ShareVideoAction(private val context: Context, private val currentVideo: VideoItem) :
    () -> Unit {
    override fun invoke() {
        // The subject is the title alone. The body appends a short link built from the video id to
        // the title.
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, currentVideo.title)
            putExtra(Intent.EXTRA_TEXT, "${currentVideo.title} - https://youtu.be/${currentVideo.id}")
        }
        context.startActivity(Intent.createChooser(sendIntent, "Compartir video"))
    }
}
