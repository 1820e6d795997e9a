/*
 * Reports the index of the last item currently laid out on screen, or 0 when none is visible.
 */
package com.garvivo.app.ui.components

import androidx.compose.foundation.lazy.LazyListState

internal class LastVisibleItemIndex(
    private val searchListState: LazyListState,
) : () -> Int {
    override fun invoke(): Int = searchListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
}
