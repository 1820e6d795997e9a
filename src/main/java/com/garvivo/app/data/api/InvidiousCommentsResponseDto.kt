/*
 * Wraps the comments array Gson reads; the list itself may be null.
 */
package com.garvivo.app.data.api

import com.google.gson.annotations.SerializedName

data class InvidiousCommentsResponseDto(
    @SerializedName("comments") val comments: List<InvidiousCommentDto>?
)
