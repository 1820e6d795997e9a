/*
 * Single comment record; only id, author and content are required, and likeCount defaults to zero.
 */
package com.garvivo.app.data.model

data class VideoComment(
    val id: String,
    val author: String,
    val authorAvatarUrl: String = "",
    val content: String,
    val likeCount: Int = 0,
    val publishedText: String = "",
    val isOwner: Boolean = false
)
