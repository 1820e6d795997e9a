/*
 * Reports the index of the last visible list item, or 0 when no item is visible.
 */
package com.garvivo.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState

internal class LastVisibleItemIndex(private val listState: LazyListState) : () -> Int {
    override fun invoke() = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
}
