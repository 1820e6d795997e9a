/*
 * Stand-in for Google Play services' cast framework (com.google.android.gms.cast): the device and
 * media descriptions the app builds, and the media-route category of a Cast receiver.
 */
package com.google.android.gms.cast

/**
 * Built directly from an id and a name in this stub, unlike Play services, where a CastDevice is
 * obtained from a route's extras through CastDevice.getFromBundle.
 */
class CastDevice(val deviceId: String, val friendlyName: String?)

object CastMediaControlIntent {
    /** The MediaRouter control category that Cast routes for this receiver application carry. */
    @JvmStatic
    fun categoryForCast(applicationId: String): String =
        "com.google.android.gms.cast.CATEGORY_CAST/$applicationId"
}

class MediaMetadata(val mediaType: Int = MEDIA_TYPE_GENERIC) {
    private val strings = mutableMapOf<String, String>()

    fun putString(key: String, value: String) { strings[key] = value }
    fun getString(key: String): String? = strings[key]

    companion object {
        const val MEDIA_TYPE_GENERIC = 0
        const val MEDIA_TYPE_MOVIE = 1
        const val KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE"
        const val KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE"
    }
}

class MediaInfo private constructor(
    val contentId: String,
    val streamType: Int,
    val contentType: String?,
    val metadata: MediaMetadata?
) {
    class Builder(private val contentId: String) {
        private var streamType = STREAM_TYPE_BUFFERED
        private var contentType: String? = null
        private var metadata: MediaMetadata? = null

        fun setStreamType(type: Int) = apply { streamType = type }
        fun setContentType(type: String) = apply { contentType = type }
        fun setMetadata(data: MediaMetadata) = apply { metadata = data }
        fun build() = MediaInfo(contentId, streamType, contentType, metadata)
    }

    companion object {
        const val STREAM_TYPE_BUFFERED = 1
        const val STREAM_TYPE_LIVE = 2
    }
}

class MediaLoadRequestData private constructor(
    val mediaInfo: MediaInfo?,
    val autoplay: Boolean,
    val currentTime: Long
) {
    class Builder {
        private var mediaInfo: MediaInfo? = null
        private var autoplay = true
        private var currentTime = 0L

        fun setMediaInfo(info: MediaInfo) = apply { mediaInfo = info }
        fun setAutoplay(value: Boolean) = apply { autoplay = value }
        fun setCurrentTime(positionMs: Long) = apply { currentTime = positionMs }
        fun build() = MediaLoadRequestData(mediaInfo, autoplay, currentTime)
    }
}
