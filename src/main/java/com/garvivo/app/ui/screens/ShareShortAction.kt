/*
 * Click handler that shares the short's title and short link as plain text through the system
 * chooser.
 */
package com.garvivo.app.ui.screens

import android.content.Context
import android.content.Intent
import com.garvivo.app.data.model.VideoItem

private class ShareShortAction(
    private val context: Context,
    private val shortItem: VideoItem,
) : () -> Unit {
        override fun invoke() {
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(
                    Intent.EXTRA_TEXT,
                    "${shortItem.title} - https://youtu.be/${shortItem.id}",
                )
            }
            // Wrapping the intent in a chooser asks the user to pick a receiving app each time
            // instead of using a remembered default.
            context.startActivity(Intent.createChooser(shareIntent, "Compartir Short"))
        }
    }
