/*
 * Holds one video's metadata plus its liked, saved, downloaded and resume state as an immutable
 * record, and builds the Spanish strings the UI shows from it. metadataLine joins the author with
 * formattedViews and the translated published text, and counts go through formatCountEs.
 */
package com.garvivo.app.data.model

data class VideoItem(
    val id: String,
    val title: String,
    val author: String,
    val authorId: String = "",
    val authorAvatarUrl: String = "",
    val authorVerified: Boolean = false,
    val durationSeconds: Int = 0,
    val thumbnailUrl: String = "https://img.youtube.com/vi/$id/hqdefault.jpg",
    val viewCount: Long = 0,
    val viewCountText: String = "",
    val publishedText: String = "",
    val description: String = "",
    val likeCount: Long = 0,
    val subscriberCountText: String = "",
    val liveNow: Boolean = false,
    val isLiked: Boolean = false,
    val isSavedLater: Boolean = false,
    val isDownloaded: Boolean = false,
    val localVideoUri: String? = null,
    val localAudioUri: String? = null,
    val lastWatchPositionMs: Long = 0,
    val spanishAudioUrl: String? = null,
    val directVideoUrl: String? = null,
    val directAudioUrl: String? = null,
) {
    /**
     * Live streams always show EN VIVO, whatever their duration; a zero or negative duration gives
     * an empty string. For example, 3725 s gives 1:02:05 and 125 s gives 2:05.
     */
    fun formattedDuration(): String {
        if (liveNow) return "EN VIVO"
        if (durationSeconds <= 0) return ""
        val h = durationSeconds / 3600
        val m = (durationSeconds % 3600) / 60
        val s = durationSeconds % 60
        return if (h > 0) {
            String.format("%d:%02d:%02d", h, m, s)
        } else {
            String.format("%d:%02d", m, s)
        }
    }

    /**
     * A positive viewCount takes precedence over viewCountText. Text that already names views has
     * that word swapped for vistas (a single view for vista); otherwise vistas is appended.
     */
    fun formattedViews(): String {
        if (liveNow) return "Transmitiendo en vivo"
        if (viewCount > 0) {
            return "${formatCountEs(viewCount)} vistas"
        }
        if (viewCountText.isNotBlank()) {
            return if (viewCountText.contains("view", ignoreCase = true)) {
                viewCountText.replace("views", "vistas", ignoreCase = true)
                    .replace("view", "vista", ignoreCase = true)
            } else {
                "$viewCountText vistas"
            }
        }
        return ""
    }

    /**
     * Falls back to the plain label Me gusta when no positive count is known.
     */
    fun formattedLikes(): String {
        if (likeCount > 0) return formatCountEs(likeCount)
        return "Me gusta"
    }

    /**
     * Blank views or published parts are left out, so the bullet separator never appears doubled
     * or trailing.
     */
    fun metadataLine(): String {
        val parts = mutableListOf<String>()
        parts.add(author)
        val views = formattedViews()
        if (views.isNotBlank()) parts.add(views)
        if (publishedText.isNotBlank()) {
            parts.add(translatePublishedEs(publishedText.trim()))
        }
        return parts.joinToString(" • ")
    }
}
