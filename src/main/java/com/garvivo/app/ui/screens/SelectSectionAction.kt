/*
 * A click callback that sets the shared section index to its fixed idx.
 */
package com.garvivo.app.ui.screens

import androidx.compose.runtime.MutableIntState

private class SelectSectionAction(
    private val selectedSection: MutableIntState,
    private val idx: Int
) : () -> Unit {
    override fun invoke() {
        selectedSection.intValue = idx
    }
}
