/*
 * Click handler that stores its captured option string as the selected duration filter.
 */
package com.garvivo.app.ui.components

import androidx.compose.runtime.MutableState

internal class SelectDurationFilterClick(
    private val option: String,
    private val selectedDurationFilterState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedDurationFilterState.value = option
    }
}
