/*
 * Reads the lazy list's last visible item index from its current layout.
 */
package com.garvivo.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState

internal class LastVisibleIndexProvider(
    private val listState: LazyListState,
) : () -> Int {
    override fun invoke(): Int {
        // An empty viewport yields 0.
        return listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
    }
}
