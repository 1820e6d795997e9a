/*
 * Maps the Invidious video-detail JSON into the app's VideoItem. Only a non-blank id is required,
 * and every other missing field gets a fixed fallback. The audio, Spanish-audio and video-only
 * stream URLs come from adaptiveFormats through the selector functions of InvidiousDtos.kt.
 */
package com.garvivo.app.data.api

import com.google.gson.annotations.SerializedName
import com.garvivo.app.data.model.VideoItem

/**
 * All fields are nullable because absent JSON keys arrive as null. adaptiveFormats also defaults
 * to null when this class is built directly in Kotlin.
 */
data class InvidiousVideoDetailDto(
    @SerializedName("videoId") val videoId: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("author") val author: String?,
    @SerializedName("authorId") val authorId: String?,
    @SerializedName("authorVerified") val authorVerified: Boolean?,
    @SerializedName("authorThumbnails") val authorThumbnails: List<InvidiousThumbDto>?,
    @SerializedName("videoThumbnails") val videoThumbnails: List<InvidiousThumbDto>?,
    @SerializedName("description") val description: String?,
    @SerializedName("viewCount") val viewCount: Long?,
    @SerializedName("likeCount") val likeCount: Long?,
    @SerializedName("subCountText") val subCountText: String?,
    @SerializedName("publishedText") val publishedText: String?,
    @SerializedName("lengthSeconds") val lengthSeconds: Int?,
    @SerializedName("liveNow") val liveNow: Boolean?,
    @SerializedName("recommendedVideos") val recommendedVideos: List<InvidiousVideoListDto>?,
    @SerializedName("adaptiveFormats") val adaptiveFormats: List<InvidiousAdaptiveFormatDto>? = null,
    @SerializedName("formatStreams") val formatStreams: List<InvidiousAdaptiveFormatDto>? = null,
    @SerializedName("hlsUrl") val hlsUrl: String? = null
) {
    fun toVideoItem(): VideoItem? {
        // A null, empty or whitespace-only id, such as "  ", makes the whole mapping return null,
        // so callers must drop such entries.
        val safeId = videoId?.takeIf { it.isNotBlank() } ?: return null
        val audioUrl = findBestAudioUrl(adaptiveFormats)
        // Missing title becomes "Video" and missing author becomes "Canal de YouTube". A null
        // lengthSeconds gives 0. The verified and live flags are true only when the source is
        // explicitly true, so a null liveNow counts as not live.
        return VideoItem(
            id = safeId,
            title = title ?: "Video",
            author = author ?: "Canal de YouTube",
            authorId = authorId.orEmpty(),
            authorAvatarUrl = selectBestAuthorAvatar(authorThumbnails),
            authorVerified = authorVerified == true,
            durationSeconds = lengthSeconds ?: 0,
            thumbnailUrl = selectBestThumb(videoThumbnails, safeId),
            viewCount = viewCount ?: 0L,
            publishedText = publishedText.orEmpty(),
            description = description.orEmpty(),
            likeCount = likeCount ?: 0L,
            subscriberCountText = subCountText.orEmpty(),
            liveNow = liveNow == true,
            directAudioUrl = audioUrl,
            spanishAudioUrl = findBestSpanishAudioUrl(adaptiveFormats),
            directVideoUrl = findBestVideoUrl(adaptiveFormats))
    }
}
