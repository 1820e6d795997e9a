/*
 * Fills a lazy list with one row per comment, wiring count, keys, content types and row content to
 * the same list.
 */
package com.garvivo.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State

import com.garvivo.app.data.model.VideoComment

internal class WatchVideoCommentsList(
    private val comments: State<List<VideoComment>>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The list is read once, so count, keys, content types and rows all index the same list
        // and stay in range even if the state changes.
        val items = comments.value
        lazyColumn.items(
            count = items.size,
            key = CommentItemsKey(CommentIdSelector, items),
            contentType = CommentItemsContentType(CommentItemsEmptyContentType, items),
            itemContent = CommentItemContent(items)
        )
    }
}
