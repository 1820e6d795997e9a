/*
 * Decides, for one matched DASH AdaptationSet, whether to drop it or rebuild it with fewer
 * Representations, using manifest-wide flags and three regexes from the caller. Checks run in
 * order: WebM removal, drc-only audio removal, video trimming, then a final guard against empty
 * sets.
 */
package com.garvivo.app.cast

/**
 * Filtro que se aplica a cada <AdaptationSet ...>...</AdaptationSet> del
 * manifiesto DASH: el primer grupo son los atributos del AdaptationSet y el
 * segundo su contenido. Devuelve el AdaptationSet reconstruido o "" para
 * quitarlo del manifiesto.
 */
internal class DashManifestFilter(
    private val hasMp4Video: Boolean,
    private val hasMp4Audio: Boolean,
    private val hasStandardAudio: Boolean,
    private val repAv1Regex: Regex,
    private val repRangeRegex: Regex,
    private val repLowOnlyRegex: Regex
) : (MatchResult) -> CharSequence {

    override fun invoke(match: MatchResult): CharSequence {
        val attrs = match.groupValues[1]
        var body = match.groupValues[2]

        // Si existen pistas MP4, los AdaptationSet WebM sobran.
        if (hasMp4Video && attrs.contains("mimeType=\"video/webm\"")) return ""
        if (hasMp4Audio && attrs.contains("mimeType=\"audio/webm\"")) return ""

        // Con audio estándar disponible, se descarta el AdaptationSet de audio
        // MP4 que solo trae variantes "-drc".
        if (attrs.contains("mimeType=\"audio/mp4\"") && hasStandardAudio) {
            // Only a Representation whose id is exactly 139 or 140 counts as standard audio.
            val repReg = Regex("<Representation\\b[^>]*id=\"(?:139|140)\"")
            val hasStandardRep = repReg.containsMatchIn(body)
            // Both conditions must hold, so a set with a listed id, or with no "-drc" text, is
            // kept.
            if (!hasStandardRep && body.contains("-drc")) return ""
        }

        if (attrs.contains("mimeType=\"video/mp4\"")) {
            body = repAv1Regex.replace(body, "")
            // Range trimming runs only if one of these heights appears. For example, a body with
            // heights 1080 and 720 is trimmed, but a body with only 1080 is not.
            if (body.contains("height=\"720\"") || body.contains("height=\"480\"") || body.contains("height=\"360\"")) {
                // Nunca dejamos una AdaptationSet vacia.
                val withoutRange = repRangeRegex.replace(body, "")
                // If the range regex would strip every Representation, the low-only regex is
                // tried. If that also empties it, the body stays as it was after AV1 removal.
                if (withoutRange.contains("<Representation")) {
                    body = withoutRange
                } else {
                    val lowestToKeep = repLowOnlyRegex.replace(body, "")
                    if (lowestToKeep.contains("<Representation")) body = lowestToKeep
                }
            }
        }

        // An empty result removes the whole AdaptationSet from the replaced text.
        if (!body.contains("<Representation")) return ""
        return "<AdaptationSet$attrs>$body</AdaptationSet>"
    }
}
