/*
 * Makes a click callback that opens the comments sheet by setting its flag.
 */
package com.garvivo.app.ui.screens

import androidx.compose.runtime.MutableState

internal fun showCommentsAction(showCommentsSheet: MutableState<Boolean>): () -> Unit = {
    showCommentsSheet.value = true
}
