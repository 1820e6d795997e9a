/*
 * Uses a comment's id as its lazy-list key, typed as Any.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoComment

internal object CommentIdSelector : (VideoComment) -> Any {
    override fun invoke(comment: VideoComment): Any = comment.id
}
