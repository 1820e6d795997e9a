/*
 * One entry of a video's adaptiveFormats (or formatStreams) list as Gson reads it; every field is
 * nullable, so absent JSON keys stay null. itag is a string, as Invidious sends it.
 */
package com.garvivo.app.data.api

import com.google.gson.annotations.SerializedName

data class InvidiousAdaptiveFormatDto(
    @SerializedName("itag") val itag: String?,
    @SerializedName("url") val url: String?,
    @SerializedName("type") val type: String?,
    @SerializedName("mimeType") val mimeType: String?,
    @SerializedName("container") val container: String?,
    @SerializedName("xtags") val xtags: String?,
    @SerializedName("audioTrack") val audioTrack: String?,
    @SerializedName("audioQuality") val audioQuality: String?,
    @SerializedName("qualityLabel") val qualityLabel: String? = null,
    @SerializedName("bitrate") val bitrate: String? = null,
    @SerializedName("init") val init: String? = null,
    @SerializedName("index") val index: String? = null
)
