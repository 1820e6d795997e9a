/*
 * Picks one usable URL from Invidious DTO lists: thumbnails, channel avatars, and adaptive audio
 * or video formats. Each selector filters the candidates, then walks a fixed preference chain of
 * firstOrNull lookups joined by elvis operators, then turns "//" URLs into https ones and "/" URLs
 * into URLs on RetrofitClient.invidiousOrigin. findBestAudioUrl calls findBestSpanishAudioUrl first and runs its own chain only when that
 * returns null or blank, so a Spanish track wins whenever one matches.
 */
package com.garvivo.app.data.api

import kotlin.math.abs

/**
 * A missing width counts as 0, so it fails the ≥320 filter. For widths 320, 480 and 1280 the
 * distances from 640 are 320, 160 and 640, so the 480 entry wins. The result is never null,
 * because it falls back to a CDN URL built from videoId.
 */
fun selectBestThumb(thumbs: List<InvidiousThumbDto>?, videoId: String): String {
    // Buscar miniatura con URL y ancho ≥ 320, la más cercana a 640 px; si no, la más ancha
    val raw = thumbs?.filter { !it.url.isNullOrBlank() && (it.width ?: 0) >= 320 }
        ?.minByOrNull { abs((it.width ?: 480) - 640) }?.url
        ?: thumbs?.maxByOrNull { it.width ?: 0 }?.url
        // Fallback: URL directa de YouTube CDN
        ?: "https://img.youtube.com/vi/$videoId/hqdefault.jpg"
    return when {
        raw.startsWith("//") -> "https:$raw"
        raw.startsWith("/") -> "${RetrofitClient.invidiousOrigin}$raw"
        else -> raw
    }
}

/** Elige el mejor avatar de canal por ancho ≥ 88px. */
fun selectBestAuthorAvatar(thumbs: List<InvidiousThumbDto>?): String {
    // This takes the first avatar at least 88 px wide in list order, not the widest one. Otherwise
    // it takes the last avatar that has a URL. It returns an empty string when the list is null or
    // no avatar has a URL.
    val best = thumbs?.firstOrNull { (it.width ?: 0) >= 88 && !it.url.isNullOrBlank() }
        ?: thumbs?.lastOrNull { !it.url.isNullOrBlank() }
        ?: return ""
    val raw = best.url ?: return ""
    return when {
        raw.startsWith("//") -> "https:$raw"
        raw.startsWith("/")  -> "${RetrofitClient.invidiousOrigin}$raw"
        else                 -> raw
    }
}

// ─── Selector de track de audio en español ────────────────────────────────────

/**
 * Busca en [adaptiveFormats] el mejor track de audio en español.
 *
 * Solo se consideran streams de audio cuya `url`, `xtags` o `audioTrack` indiquen
 * español ("lang=es", "lang=spa", "spanish", "español", ...). Si no hay ninguno, devuelve null.
 *
 * Prioridad entre los tracks en español:
 *  1. Itag 140
 *  2. M4A/MP4 con calidad AUDIO_QUALITY_MEDIUM
 *  3. Cualquier M4A/MP4
 *  4. Itag 251
 *  5. El primero
 */
fun findBestSpanishAudioUrl(adaptiveFormats: List<InvidiousAdaptiveFormatDto>?): String? {
    // A format counts as audio when its type or mimeType starts with "audio/", or when its
    // container is m4a or webm whatever its type says.
    if (adaptiveFormats.isNullOrEmpty()) return null

    // Filtrar solo streams de audio
    val audioFormats = adaptiveFormats.filter { fmt ->
        (fmt.type ?: fmt.mimeType ?: "").lowercase().let { type ->
            type.startsWith("audio/") ||
            fmt.container == "m4a" ||
            fmt.container == "webm"
        }
    }
    if (audioFormats.isEmpty()) return null

    // Busca por metadatos de idioma/track disponibles
    val withSpanishTag = audioFormats.filter { fmt ->
        val tags = (fmt.url ?: "").lowercase() + " " +
            (fmt.xtags ?: "").lowercase() + " " +
            (fmt.audioTrack ?: "").lowercase()
        // The url, xtags and audioTrack fields are lowercased and joined into one string, then
        // matched by substring. So "lang=es" in any query parameter, or a %3d-encoded form of it,
        // is enough for a format to qualify.
        tags.contains("lang=es") ||
        tags.contains("lang%3des") ||
        tags.contains("lang=spa") ||
        tags.contains("lang%3dspa") ||
        tags.contains(":lang=es") ||
        tags.contains(":lang%3des") ||
        tags.contains("audio_track_id=es") ||
        tags.contains("spanish") ||
        tags.contains("español")
    }
    // Returning null here, instead of some other audio track, is what lets findBestAudioUrl fall
    // through to its generic chain.
    if (withSpanishTag.isEmpty()) return null

    val best = withSpanishTag.firstOrNull { it.itag == "140" }
        ?: withSpanishTag.firstOrNull {
            (it.container == "m4a" || it.type?.contains("mp4") == true) &&
                it.audioQuality == "AUDIO_QUALITY_MEDIUM"
        }
        ?: withSpanishTag.firstOrNull { it.container == "m4a" || it.type?.contains("mp4") == true }
        ?: withSpanishTag.firstOrNull { it.itag == "251" }
        ?: withSpanishTag.firstOrNull()

    // The URL comes only from the single format chosen above. If that format's URL is null or
    // blank, the result is null.
    val raw = best?.url?.takeIf { it.isNotBlank() } ?: return null
    return when {
        raw.startsWith("//") -> "https:$raw"
        raw.startsWith("/") -> "${RetrofitClient.invidiousOrigin}$raw"
        else -> raw
    }
}

// ─── Selector de mejor stream de vídeo/audio ─────────────────────────────────

/**
 * Busca en [adaptiveFormats] el mejor stream de **vídeo** MP4.
 *
 * Prioridad:
 *  1. Itag 136
 *  2. Itag 135
 *  3. Itag 134
 *  4. Cualquier stream de vídeo MP4 / H.264
 *  5. Cualquier stream cuyo tipo empiece por "video/"
 */
fun findBestVideoUrl(adaptiveFormats: List<InvidiousAdaptiveFormatDto>?): String? {
    if (adaptiveFormats.isNullOrEmpty()) return null
    // A format qualifies through a "video/mp4" type, an mp4 container, or "avc" anywhere in its
    // type. The last fallback searches the unfiltered list, but it checks type only and ignores
    // mimeType.
    val videoFormats = adaptiveFormats.filter { fmt ->
        val type = (fmt.type ?: fmt.mimeType ?: "").lowercase()
        type.startsWith("video/mp4") || fmt.container == "mp4" || type.contains("avc")
    }
    // Preferir itag 136, luego 135 y 134
    return (videoFormats.firstOrNull { it.itag == "136" }
        ?: videoFormats.firstOrNull { it.itag == "135" }
        ?: videoFormats.firstOrNull { it.itag == "134" }
        ?: videoFormats.firstOrNull()
        ?: adaptiveFormats.firstOrNull { (it.type ?: "").startsWith("video/") }
    )?.url?.takeIf { it.isNotBlank() }
        ?.let { url ->
            when {
                url.startsWith("//") -> "https:$url"
                url.startsWith("/") -> "${RetrofitClient.invidiousOrigin}$url"
                else -> url
            }
        }
}

/**
 * Busca en [adaptiveFormats] el mejor stream de **audio** genérico (AAC 128kbps itag 140).
 *
 * Prioridad:
 *  1. Si contiene pistas etiquetadas explícitamente como Español (lang=es/spa), retornar la mejor.
 *  2. Itag 140 (AAC 128 kbps).
 *  3. Itag 139 (AAC 48 kbps) como fallback.
 *  4. Cualquier otro stream de audio AAC/M4A, o cualquiera cuyo tipo empiece por "audio/".
 */
fun findBestAudioUrl(adaptiveFormats: List<InvidiousAdaptiveFormatDto>?): String? {
    if (adaptiveFormats.isNullOrEmpty()) return null

    // PASO 1: ¿Hay pistas españolas explícitas? Preferirlas.
    val spanishUrl = findBestSpanishAudioUrl(adaptiveFormats)
    if (!spanishUrl.isNullOrBlank()) return spanishUrl

    // PASO 2: Fallback genérico a lo mejor disponible
    val audioFormats = adaptiveFormats.filter { fmt ->
        val type = (fmt.type ?: fmt.mimeType ?: "").lowercase()
        // Itag 140 or 139 qualifies a format here even when its type and container don't match.
        type.startsWith("audio/mp4") || fmt.container == "m4a" ||
        fmt.itag == "140" || fmt.itag == "139"
    }
    val best = audioFormats.firstOrNull { it.itag == "140" }
        ?: audioFormats.firstOrNull { it.itag == "139" }
        ?: audioFormats.firstOrNull()
        ?: adaptiveFormats.firstOrNull { (it.type ?: "").startsWith("audio/") }
    return best?.url?.takeIf { it.isNotBlank() }?.let {
        when {
            it.startsWith("//") -> "https:$it"
            it.startsWith("/") -> "${RetrofitClient.invidiousOrigin}$it"
            else -> it
        }
    }
}
