/*
 * A click callback that passes its fixed section index idx to onSelect.
 */
package com.garvivo.app.ui.screens

internal class SelectSectionAction(
    private val onSelect: (Int) -> Unit,
    private val idx: Int
) : () -> Unit {
    override fun invoke() {
        onSelect(idx)
    }
}
