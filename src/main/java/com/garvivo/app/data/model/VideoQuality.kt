/*
 * Lists selectable video qualities, each pairing a display label with an itag.
 */
package com.garvivo.app.data.model

enum class VideoQuality(val label: String, val itag: String) {
    LOW_240P("240p", "133"),
    MEDIUM_360P("360p", "134"),
    HIGH_480P("480p", "135"),
    HD_720P("720p", "136")
}
