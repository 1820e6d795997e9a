/*
 * Gson-mapped Invidious thumbnail entry; every field is nullable, so absent JSON keys stay null.
 */
package com.garvivo.app.data.api

import com.google.gson.annotations.SerializedName

data class InvidiousThumbDto(
    @SerializedName("quality") val quality: String?,
    @SerializedName("url") val url: String?,
    @SerializedName("width") val width: Int?,
    @SerializedName("height") val height: Int?
)
