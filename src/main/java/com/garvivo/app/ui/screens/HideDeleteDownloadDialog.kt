/*
 * Dismisses the delete-download dialog by clearing its flag, without deleting anything.
 */
package com.garvivo.app.ui.screens

import androidx.compose.runtime.MutableState

internal class HideDeleteDownloadDialog(
    private val showDeleteDownloadDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteDownloadDialog.value = false
    }
}
