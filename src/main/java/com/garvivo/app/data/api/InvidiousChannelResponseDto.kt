/*
 * The channel object of api/v1/channels/{authorId} as Gson reads it; every field is nullable.
 * Banners and avatars share the thumbnail shape, and latestVideos holds list entries.
 */
package com.garvivo.app.data.api

import com.google.gson.annotations.SerializedName

data class InvidiousChannelResponseDto(
    @SerializedName("author") val author: String?,
    @SerializedName("authorId") val authorId: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("subCount") val subCount: Long?,
    @SerializedName("authorBanners") val authorBanners: List<InvidiousThumbDto>?,
    @SerializedName("authorThumbnails") val authorThumbnails: List<InvidiousThumbDto>?,
    @SerializedName("latestVideos") val latestVideos: List<InvidiousVideoListDto>?
)
