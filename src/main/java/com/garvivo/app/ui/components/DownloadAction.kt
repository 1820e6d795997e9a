/*
 * Fires the download callback, then dismisses; a throwing callback skips dismissal.
 */
package com.garvivo.app.ui.components

internal class DownloadAction(
    private val onDownloadClick: () -> Unit,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() { onDownloadClick(); onDismiss() }
}
