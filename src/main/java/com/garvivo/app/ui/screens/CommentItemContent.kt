/*
 * Builds the lazy-item content lambda that draws one CommentItemRow for the comment at the given
 * index of items.
 */
package com.garvivo.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.garvivo.app.data.model.VideoComment

internal fun CommentItemContent(
    items: List<VideoComment>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val comment = items[index]
    CommentItemRow(comment)
}
