/*
 * Opens the account dialog by setting the shared flag to true; repeat calls change nothing.
 */
package com.garvivo.app

import androidx.compose.runtime.MutableState

private class ShowAccountDialog(
    private val showAccountDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAccountDialog.value = true
    }
}
