/*
 * Wraps the videos array of api/v1/channels/{authorId}/videos; the list itself may be null.
 */
package com.garvivo.app.data.api

import com.google.gson.annotations.SerializedName

data class InvidiousChannelVideosDto(
    @SerializedName("videos") val videos: List<InvidiousVideoListDto>?
)
