/*
 * Click handler that shares the short's title and short link as plain text through the system
 * chooser.
 */
package com.garvivo.app.ui.screens

private class ShareShortAction(
    private val context: android.content.Context,
    private val shortItem: com.garvivo.app.data.model.VideoItem,
) : () -> Unit {
        override fun invoke() {
            val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(
                    android.content.Intent.EXTRA_TEXT,
                    "${shortItem.title} - https://youtu.be/${shortItem.id}",
                )
            }
            // Wrapping the intent in a chooser asks the user to pick a receiving app each time
            // instead of using a remembered default.
            context.startActivity(android.content.Intent.createChooser(shareIntent, "Compartir Short"))
        }
    }
