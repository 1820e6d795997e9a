/*
 * Maps one comment, as Gson parses it from an Invidious response, into a VideoComment and fills
 * each absent field with a default.
 */
package com.garvivo.app.data.api

import com.google.gson.annotations.SerializedName
import com.garvivo.app.data.model.VideoComment

data class InvidiousCommentDto(
    @SerializedName("commentId")             val commentId:             String?,
    @SerializedName("author")                val author:                String?,
    @SerializedName("authorThumbnails")      val authorThumbnails:      List<InvidiousThumbDto>?,
    @SerializedName("content")               val content:               String?,
    @SerializedName("likeCount")             val likeCount:             Int?,
    @SerializedName("publishedText")         val publishedText:         String?,
    @SerializedName("authorIsChannelOwner")  val authorIsChannelOwner:  Boolean?
) {
    fun toComment(index: Int): VideoComment? {
        // Null or blank text yields null instead of an empty comment, so callers can skip it, and
        // the check also lets content pass below as non-null.
        if (content.isNullOrBlank()) return null
        // A missing id is built from the caller's index, e.g. index 3 gives "c_3".
        return VideoComment(
            id                   = commentId ?: "c_$index",
            author               = author ?: "Usuario",
            authorAvatarUrl      = selectBestAuthorAvatar(authorThumbnails),
            content              = content,
            likeCount            = likeCount ?: 0,
            publishedText        = publishedText ?: "",
            isOwner              = authorIsChannelOwner ?: false
        )
    }
}
