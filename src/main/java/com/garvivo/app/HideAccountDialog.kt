/*
 * Closes the account dialog by setting the shared flag to false, so repeat calls do no harm.
 */
package com.garvivo.app

import androidx.compose.runtime.MutableState

private class HideAccountDialog(
    private val showAccountDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAccountDialog.value = false
    }
}
