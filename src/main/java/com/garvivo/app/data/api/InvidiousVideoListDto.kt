/*
 * Maps one Gson-parsed Invidious list entry into the app's VideoItem or VideoChannel models. Each
 * mapper returns null when its required id is missing or blank, and fills other absent fields with
 * defaults or empty strings. Choosing images is left to selectBestAuthorAvatar and
 * selectBestThumb.
 */
package com.garvivo.app.data.api

import com.google.gson.annotations.SerializedName
import com.garvivo.app.data.model.VideoChannel
import com.garvivo.app.data.model.VideoItem

/**
 * Every field is nullable because Gson leaves keys that are absent from the JSON as null, and one
 * entry can describe a video or a channel.
 */
data class InvidiousVideoListDto(
    @SerializedName(value = "type") val type: String?,
    @SerializedName(value = "title") val title: String?,
    @SerializedName(value = "videoId") val videoId: String?,
    @SerializedName(value = "author") val author: String?,
    @SerializedName(value = "authorId") val authorId: String?,
    @SerializedName(value = "authorVerified") val authorVerified: Boolean?,
    @SerializedName(value = "authorThumbnails") val authorThumbnails: List<InvidiousThumbDto>?,
    @SerializedName(value = "videoThumbnails") val videoThumbnails: List<InvidiousThumbDto>?,
    @SerializedName(value = "viewCount") val viewCount: Long?,
    @SerializedName(value = "viewCountText") val viewCountText: String?,
    @SerializedName(value = "publishedText") val publishedText: String?,
    @SerializedName(value = "lengthSeconds") val lengthSeconds: Int?,
    @SerializedName(value = "liveNow") val liveNow: Boolean?,
    @SerializedName(value = "description") val description: String?,
    @SerializedName(value = "subCount") val subCount: Long?,
    @SerializedName(value = "videoCount") val videoCount: Int?
) {
    fun toVideoItem(): VideoItem? {
        // An entry with a null or blank videoId, such as a channel result, yields null so the
        // caller can skip it.
        val id = videoId?.takeIf { it.isNotBlank() } ?: return null
        return VideoItem(
            id = id,
            title = title?.takeIf { it.isNotBlank() } ?: "Video de YouTube",
            author = author?.takeIf { it.isNotBlank() } ?: "Canal de YouTube",
            authorId = authorId.orEmpty(),
            authorAvatarUrl = selectBestAuthorAvatar(authorThumbnails),
            authorVerified = authorVerified == true,
            durationSeconds = lengthSeconds ?: 0,
            thumbnailUrl = selectBestThumb(videoThumbnails, id),
            viewCount = viewCount ?: 0L,
            viewCountText = viewCountText.orEmpty(),
            publishedText = publishedText.orEmpty(),
            description = description.orEmpty(),
            liveNow = liveNow == true
        )
    }

    fun toChannel(): VideoChannel? {
        // Unlike toVideoItem, the name falls back only when author is null, so a blank author is
        // kept as is.
        val id = authorId?.takeIf { it.isNotBlank() } ?: return null
        return VideoChannel(
            id = id,
            name = author ?: "Canal",
            avatarUrl = selectBestAuthorAvatar(authorThumbnails),
            description = description.orEmpty()
        )
    }
}
