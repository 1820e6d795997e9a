/*
 * Channel record whose profile fields default to empty values, so only id and name are required.
 */
package com.garvivo.app.data.model

data class VideoChannel(
    val id: String,
    val name: String,
    val avatarUrl: String = "",
    val bannerUrl: String = "",
    val subscriberCountText: String = "",
    val description: String = "",
    val isSubscribed: Boolean = false,
    val videos: List<VideoItem> = emptyList()
)
