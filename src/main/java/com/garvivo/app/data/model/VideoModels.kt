/*
 * Provides top-level Spanish formatting helpers used by VideoItem: relative-date translation,
 * compact counts and millisecond timestamps. Each one depends only on its argument.
 */
package com.garvivo.app.data.model

import java.util.Locale

fun translatePublishedEs(raw: String): String {
    var t = raw
    // For example, 3 weeks ago becomes 3 semanas here and then hace 3 semanas below. Both minute
    // forms shorten to min.
    t = t.replace("years ago", "años", ignoreCase = true)
        .replace("year ago", "año", ignoreCase = true)
        .replace("months ago", "meses", ignoreCase = true)
        .replace("month ago", "mes", ignoreCase = true)
        .replace("weeks ago", "semanas", ignoreCase = true)
        .replace("week ago", "semana", ignoreCase = true)
        .replace("days ago", "días", ignoreCase = true)
        .replace("day ago", "día", ignoreCase = true)
        .replace("hours ago", "horas", ignoreCase = true)
        .replace("hour ago", "hora", ignoreCase = true)
        .replace("minutes ago", "min", ignoreCase = true)
        .replace("minute ago", "min", ignoreCase = true)
    // Only prefix "hace" when something was actually translated
    if (t != raw && !t.startsWith("hace", ignoreCase = true)) {
        t = "hace $t"
    }
    return t
}

/**
 * The count is scaled to one decimal, with a point in every locale, and a trailing .0 is removed,
 * so 2_000_000 gives 2 M and 1_500 gives 1.5 K. Values below 1000 print unchanged.
 */
fun formatCountEs(count: Long): String = when {
    count >= 1_000_000_000 -> "${String.format(Locale.ROOT, "%.1f", count / 1_000_000_000.0).replace(".0", "")} B"
    count >= 1_000_000 -> "${String.format(Locale.ROOT, "%.1f", count / 1_000_000.0).replace(".0", "")} M"
    count >= 1_000 -> "${String.format(Locale.ROOT, "%.1f", count / 1_000.0).replace(".0", "")} K"
    else -> count.toString()
}

/**
 * Zero or negative input shows 0:00, and leftover milliseconds are dropped, so 3_661_500 ms gives
 * 1:01:01.
 */
fun formatMsToTimestamp(ms: Long): String {
    if (ms <= 0) return "0:00"
    val totalSeconds = ms / 1000
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return if (h > 0) {
        String.format("%d:%02d:%02d", h, m, s)
    } else {
        String.format("%d:%02d", m, s)
    }
}
