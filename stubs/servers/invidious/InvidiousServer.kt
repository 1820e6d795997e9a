/*
 * Stands in for an Invidious instance (its api/v1 JSON API) for tests and local runs: serves the
 * InvidiousCatalogue on 127.0.0.1 at a free port. Point the app at it with the JVM system
 * property garvivo.invidious = url.
 */
package stubs.invidious

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

/**
 * Serves search (q, type, sort_by, date, duration, page), search/suggestions, trending (region,
 * type), popular, videos/{id}, comments/{id}, channels/{id} and channels/{id}/videos under
 * /api/v1/, and thumbnails under /vi/ and /ggpht/. Unknown ids answer 404.
 *
 * Media are not served here. The formats of videos/{id} point back at this server:
 * `/latest_version?id=&itag=` for adaptiveFormats and formatStreams, and
 * `/api/manifest/hls/{id}.m3u8` as the hlsUrl of a live stream. The file beside this one that
 * serves them registers its handlers with [handle] (before or after [start]); it can read
 * [catalogue] to know ids, lengths and audio languages.
 */
class InvidiousServer(val catalogue: InvidiousCatalogue = InvidiousCatalogue.default()) {
    /**
     * Binds only to the loopback address on a port the system picks, so the port differs for each
     * instance and is read back through url.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val gson = Gson()

    /** Path and query of every api/v1 request, in arrival order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    /** Origin without a trailing slash, e.g. http://127.0.0.1:41234. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/v1/") { ex -> respond(ex) { api(ex) } }
        server.createContext("/vi/") { ex -> respond(ex) { image(ex, ex.requestURI.path.removePrefix("/vi/").substringBefore('/')) } }
        server.createContext("/ggpht/") { ex -> respond(ex) { image(ex, ex.requestURI.path.removePrefix("/ggpht/").substringBefore('/')) } }
    }

    /** Adds a handler for every path under [path] (longest prefix wins, as in HttpServer). */
    fun handle(path: String, handler: HttpHandler) {
        server.createContext(path, handler)
    }

    fun start(): InvidiousServer = apply { server.start() }

    fun stop() = server.stop(0)

    // ── Routing ────────────────────────────────────────────────────────────────

    private class Reply(val status: Int, val body: Any?)

    private fun respond(ex: HttpExchange, block: () -> Reply?) {
        try {
            val reply = block() ?: Reply(404, mapOf("error" to "Not found"))
            if (reply.body is ByteArray) return // already sent
            val bytes = gson.toJson(reply.body).toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(reply.status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        } catch (e: Exception) {
            runCatching { ex.sendResponseHeaders(500, -1) }
        } finally {
            ex.close()
        }
    }

    private fun api(ex: HttpExchange): Reply? {
        requests += ex.requestURI.toString()
        val q = query(ex)
        val parts = ex.requestURI.path.removePrefix("/api/v1/").trim('/').split('/')
        return when {
            parts == listOf("search") -> Reply(200, search(q))
            parts == listOf("search", "suggestions") -> Reply(200, suggestions(q["q"].orEmpty()))
            parts == listOf("trending") -> Reply(200, trending(q["region"], q["type"]))
            parts == listOf("popular") -> Reply(200, popular())
            parts.size == 2 && parts[0] == "videos" -> catalogue.video(parts[1])?.let { Reply(200, details(it)) }
            parts.size == 2 && parts[0] == "comments" -> catalogue.video(parts[1])?.let { Reply(200, comments(it, q["sort_by"])) }
            parts.size == 2 && parts[0] == "channels" -> catalogue.channel(parts[1])?.let { Reply(200, channel(it)) }
            parts.size == 3 && parts[0] == "channels" && parts[2] == "videos" ->
                catalogue.channel(parts[1])?.let { Reply(200, channelVideos(it, q["sort_by"], q["page"]?.toIntOrNull() ?: 1)) }
            else -> null
        }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    // ── Endpoints ──────────────────────────────────────────────────────────────

    private fun search(q: Map<String, String>): List<Map<String, Any?>> {
        // Unlike Invidious, which passes the query to YouTube, this stub ranks its own catalogue.
        // Tokens are accent-folded words of three or more letters, minus stop words. Each token
        // scores its best field: title 3, keywords or channel name 2, description 1. A trailing s
        // is dropped before prefix matching, so for "arepas" the prefix is "arepa" and a title
        // word "arepas" scores 3.
        val tokens = tokens(q["q"].orEmpty())
        val type = q["type"] ?: "video"
        val now = nowSeconds()
        val maxAge = when (q["date"]) {
            "hour" -> 3_600L; "today" -> 86_400L; "week" -> 7 * 86_400L; "month" -> 31 * 86_400L; "year" -> 365 * 86_400L
            else -> Long.MAX_VALUE
        }
        val length: ((CatalogueVideo) -> Boolean)? = when (q["duration"]) {
            "short" -> { v -> v.lengthSeconds in 1 until 240 }
            "medium" -> { v -> v.lengthSeconds in 240..1200 }
            "long" -> { v -> v.lengthSeconds > 1200 }
            else -> null
        }
        val scored = catalogue.videos
            .filter { v -> v.ageHours * 3_600L <= maxAge && (length?.invoke(v) ?: true) }
            .map { v -> v to score(tokens, v) }
            .filter { it.second > 0 }
        val sorted = when (q["sort_by"]) {
            "rating" -> scored.sortedByDescending { (v, _) -> v.likeCount.toDouble() / (v.viewCount + 1) }
            "upload_date", "date" -> scored.sortedBy { (v, _) -> v.ageHours }
            "view_count", "views" -> scored.sortedByDescending { (v, _) -> v.viewCount }
            else -> scored.sortedWith(compareByDescending<Pair<CatalogueVideo, Int>> { it.second }.thenByDescending { it.first.viewCount })
        }.map { videoEntry(it.first, now) }
        val channelHits = catalogue.channels
            .filter { c -> tokens.isNotEmpty() && tokens.any { t -> words(c.name + " " + c.description).any { w -> matches(w, t) } } }
            .map { channelEntry(it) }
        val results = when (type) {
            "channel" -> channelHits
            "all" -> channelHits + sorted
            else -> sorted
        }
        val page = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return results.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE)
    }

    /** Titles, channel names and keywords that start with the text, or have a word that does. */
    private fun suggestions(text: String): Map<String, Any?> {
        // Suggestions come from the catalogue's own titles (cut before " #" or " |"), keywords and
        // channel names, lowercased, deduplicated and capped at ten, not from YouTube's suggestion
        // service.
        val needle = normalize(text).trim()
        val candidates = catalogue.videos.sortedByDescending { it.viewCount }
            .flatMap { v -> listOf(v.title.substringBefore(" #").substringBefore(" |")) + v.keywords } +
            catalogue.channels.map { it.name }
        val hits = if (needle.isEmpty()) emptyList() else candidates
            .filter { c -> normalize(c).let { it.startsWith(needle) || it.contains(" $needle") } }
            .map { it.lowercase() }
            .distinct()
            .take(10)
        return mapOf("query" to text, "suggestions" to hits)
    }

    /** Videos of the last 14 days of channels from that region (or every region), most viewed first. */
    private fun trending(region: String?, type: String?): List<Map<String, Any?>> {
        val genre = when (type?.lowercase()) {
            "music" -> "Music"; "gaming" -> "Gaming"; "news" -> "News & Politics"; "movies" -> "Film & Animation"
            else -> null
        }
        val now = nowSeconds()
        // Trending is computed here: videos at most 336 hours old, so ajiacoSanta at 400 is left
        // out, from channels of the asked region or with a blank country.
        return catalogue.videos
            .filter { it.ageHours <= 14 * 24 }
            .filter { v -> catalogue.channelOf(v).country.let { it.isBlank() || region == null || it.equals(region, true) } }
            .filter { genre == null || it.genre == genre }
            .sortedByDescending { it.viewCount }
            .map { videoEntry(it, now) }
    }

    /** Every finished video of a minute or more, most viewed first. */
    private fun popular(): List<Map<String, Any?>> {
        val now = nowSeconds()
        // Popular here is every non-live video of 60 seconds or more, most viewed first, so shorts
        // such as aguacateSh1 at 38 seconds are left out.
        return catalogue.videos.filter { !it.liveNow && it.lengthSeconds >= 60 }
            .sortedByDescending { it.viewCount }
            .map { videoEntry(it, now) }
    }

    private fun details(v: CatalogueVideo): Map<String, Any?> {
        val now = nowSeconds()
        val channel = catalogue.channelOf(v)
        // Same channel first, then the same genre, then shared keywords, then views.
        val recommended = catalogue.videos.filter { it.id != v.id }
            .sortedWith(
                compareByDescending<CatalogueVideo> { it.channelId == v.channelId }
                    .thenByDescending { it.genre == v.genre }
                    .thenByDescending { o -> o.keywords.count { it in v.keywords } }
                    .thenByDescending { it.viewCount },
            )
            .take(RECOMMENDED)
            .map { videoEntry(it, now) }
        return videoEntry(v, now) + mapOf(
            "type" to "video",
            "keywords" to v.keywords,
            "likeCount" to v.likeCount,
            "dislikeCount" to 0,
            "genre" to v.genre,
            "subCountText" to countText(channel.subCount),
            "allowRatings" to true,
            "isFamilyFriendly" to true,
            "isListed" to true,
            "adaptiveFormats" to adaptiveFormats(v),
            "formatStreams" to formatStreams(v),
            "hlsUrl" to if (v.liveNow) "$url/api/manifest/hls/${v.id}.m3u8" else null,
            "recommendedVideos" to recommended,
        )
    }

    /** Top comments sort by likes, new ones by age. */
    private fun comments(v: CatalogueVideo, sortBy: String?): Map<String, Any?> {
        val now = nowSeconds()
        // All comments come in one reply with no continuation field, so a client cannot page for
        // more here.
        val sorted = if (sortBy == "new") v.comments.sortedBy { it.ageHours } else v.comments.sortedByDescending { it.likeCount }
        val channel = catalogue.channelOf(v)
        return mapOf(
            "videoId" to v.id,
            "commentCount" to v.comments.size,
            "comments" to sorted.map { c ->
                val authorId = if (c.byOwner) channel.id else "UC" + c.author.filter { it.isLetterOrDigit() }
                mapOf(
                    "author" to c.author,
                    "authorId" to authorId,
                    "authorUrl" to "/channel/$authorId",
                    "authorThumbnails" to avatars(authorId),
                    "authorIsChannelOwner" to c.byOwner,
                    "commentId" to "${v.id}-${v.comments.indexOf(c)}",
                    "content" to c.content,
                    "contentHtml" to c.content,
                    "likeCount" to c.likeCount,
                    "published" to now - c.ageHours * 3_600L,
                    "publishedText" to agoText(c.ageHours),
                )
            },
        )
    }

    private fun channel(c: CatalogueChannel): Map<String, Any?> {
        val now = nowSeconds()
        val videos = catalogue.videos.filter { it.channelId == c.id }
        return channelEntry(c) + mapOf(
            "authorBanners" to listOf(2560 to 424, 1280 to 212, 640 to 106).map { (w, h) ->
                mapOf("url" to "/ggpht/${c.id}-banner/$w", "width" to w, "height" to h)
            },
            "totalViews" to videos.sumOf { it.viewCount },
            "autoGenerated" to false,
            "isFamilyFriendly" to true,
            "allowedRegions" to if (c.country.isBlank()) emptyList() else listOf(c.country),
            "tabs" to listOf("videos", "shorts", "streams"),
            "latestVideos" to videos.sortedBy { it.ageHours }.map { videoEntry(it, now) },
            "relatedChannels" to emptyList<Any>(),
        )
    }

    /** Newest first unless sort_by is popular or oldest; pages of [CHANNEL_PAGE_SIZE]. */
    private fun channelVideos(c: CatalogueChannel, sortBy: String?, page: Int): Map<String, Any?> {
        val now = nowSeconds()
        val all = catalogue.videos.filter { it.channelId == c.id }
        val sorted = when (sortBy) {
            "popular" -> all.sortedByDescending { it.viewCount }
            "oldest" -> all.sortedByDescending { it.ageHours }
            else -> all.sortedBy { it.ageHours }
        }
        val pageItems = sorted.drop((page.coerceAtLeast(1) - 1) * CHANNEL_PAGE_SIZE).take(CHANNEL_PAGE_SIZE)
        return mapOf("videos" to pageItems.map { videoEntry(it, now) })
    }

    // ── JSON pieces ────────────────────────────────────────────────────────────

    private fun videoEntry(v: CatalogueVideo, now: Long): Map<String, Any?> {
        val channel = catalogue.channelOf(v)
        return mapOf(
            "type" to "video",
            "title" to v.title,
            "videoId" to v.id,
            "author" to channel.name,
            "authorId" to channel.id,
            "authorUrl" to "/channel/${channel.id}",
            "authorVerified" to channel.verified,
            "authorThumbnails" to avatars(channel.id),
            "videoThumbnails" to listOf("maxres" to 1280, "high" to 480, "medium" to 320, "default" to 120).map { (name, w) ->
                mapOf("quality" to name, "url" to "/vi/${v.id}/$name.jpg", "width" to w, "height" to w * 9 / 16)
            },
            "description" to v.description,
            "descriptionHtml" to v.description,
            "viewCount" to v.viewCount,
            "viewCountText" to if (v.liveNow) "${countText(v.viewCount)} watching" else "${countText(v.viewCount)} views",
            "published" to now - v.ageHours * 3_600L,
            "publishedText" to agoText(v.ageHours),
            "lengthSeconds" to v.lengthSeconds,
            "liveNow" to v.liveNow,
            "isUpcoming" to false,
            "premium" to false,
        )
    }

    private fun channelEntry(c: CatalogueChannel): Map<String, Any?> = mapOf(
        "type" to "channel",
        "author" to c.name,
        "authorId" to c.id,
        "authorUrl" to "/channel/${c.id}",
        "authorVerified" to c.verified,
        "authorThumbnails" to avatars(c.id),
        "subCount" to c.subCount,
        "videoCount" to catalogue.videos.count { it.channelId == c.id },
        "description" to c.description,
        "descriptionHtml" to c.description,
    )

    private fun avatars(id: String) = listOf(32, 48, 76, 100, 176, 512).map { w ->
        mapOf("url" to "/ggpht/$id/$w", "width" to w, "height" to w)
    }

    /** Audio 140 and 251 per language (tagged with xtags when dubbed) and video 133-136; none for a live stream. */
    private fun adaptiveFormats(v: CatalogueVideo): List<Map<String, Any?>> {
        if (v.liveNow) return emptyList()
        val audio = v.audioLanguages.flatMap { lang ->
            val xtags = if (v.audioLanguages.size > 1) {
                "acont=${if (lang == v.audioLanguages.first()) "original" else "dubbed"}:lang=$lang"
            } else {
                null
            }
            listOf(
                format(v, "140", "audio/mp4; codecs=\"mp4a.40.2\"", "m4a", 130_000, xtags) + mapOf("audioQuality" to "AUDIO_QUALITY_MEDIUM"),
                format(v, "251", "audio/webm; codecs=\"opus\"", "webm", 140_000, xtags) + mapOf("audioQuality" to "AUDIO_QUALITY_MEDIUM"),
            )
        }
        val video = listOf("133" to 240, "134" to 360, "135" to 480, "136" to 720).map { (itag, h) ->
            format(v, itag, "video/mp4; codecs=\"avc1.4d401e\"", "mp4", h * 2_000L, null) +
                mapOf("qualityLabel" to "${h}p", "resolution" to "${h}p", "size" to "${h * 16 / 9}x$h", "fps" to 30)
        }
        return audio + video
    }

    private fun formatStreams(v: CatalogueVideo): List<Map<String, Any?>> =
        if (v.liveNow) emptyList() else listOf(
            format(v, "18", "video/mp4; codecs=\"avc1.42001E, mp4a.40.2\"", "mp4", 500_000, null) +
                mapOf("quality" to "medium", "qualityLabel" to "360p", "resolution" to "360p", "size" to "640x360"),
        )

    /**
     * clen here is bitrate / 8 × length, e.g. itag 140 of a 612-second video gives 130000 / 8 ×
     * 612 = 9945000, not the size of the bytes served; lmt is one fixed value for every format.
     */
    private fun format(v: CatalogueVideo, itag: String, type: String, container: String, bitrate: Long, xtags: String?): Map<String, Any?> {
        val tagParam = xtags?.let { "&xtags=" + it.replace("=", "%3D").replace(":", "%3A") }.orEmpty()
        return mapOf(
            "itag" to itag,
            "url" to "$url/latest_version?id=${v.id}&itag=$itag$tagParam",
            "type" to type,
            "container" to container,
            "bitrate" to bitrate.toString(),
            "xtags" to xtags,
            "clen" to (bitrate / 8 * v.lengthSeconds).toString(),
            "lmt" to "1700000000000000",
        )
    }

    /** A small solid PNG whose colour comes from the id, for thumbnails, avatars and banners. */
    private fun image(ex: HttpExchange, id: String): Reply? {
        // Every image is a 16×9 PNG of one colour from the id's hash, whatever size or quality the
        // path asks. Any id starting with UC is accepted even if no channel has it.
        if (catalogue.video(id) == null && catalogue.channel(id.removeSuffix("-banner")) == null && !id.startsWith("UC")) return null
        val img = BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB)
        val rgb = id.hashCode() and 0xFFFFFF
        for (x in 0 until 16) for (y in 0 until 9) img.setRGB(x, y, rgb)
        val bytes = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        ex.responseHeaders.add("Content-Type", "image/png")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
        return Reply(200, bytes)
    }

    // ── Text matching ──────────────────────────────────────────────────────────

    /** Weighted hits of the query words: title 3, keywords and channel name 2, description 1. */
    private fun score(tokens: List<String>, v: CatalogueVideo): Int = tokens.sumOf { t ->
        val channel = catalogue.channelOf(v)
        fun hit(text: String, weight: Int) = if (words(text).any { matches(it, t) }) weight else 0
        maxOf(hit(v.title, 3), hit(v.keywords.joinToString(" ") + " " + channel.name, 2), hit(v.description, 1))
    }

    private fun matches(word: String, token: String) = word.startsWith(token.removeSuffix("s"))

    private fun tokens(q: String) = words(q).filter { it.length >= 3 && it !in STOP_WORDS }.distinct()

    private fun words(text: String) = normalize(text).split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }

    private fun normalize(text: String) =
        Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")

    private fun nowSeconds() = System.currentTimeMillis() / 1000

    private fun countText(n: Long) = when {
        n >= 1_000_000 -> String.format(java.util.Locale.ROOT, "%.1fM", n / 1e6).replace(".0M", "M")
        n >= 1_000 -> String.format(java.util.Locale.ROOT, "%.1fK", n / 1e3).replace(".0K", "K")
        else -> n.toString()
    }

    private fun agoText(hours: Long) = when {
        hours < 1 -> "just now"
        hours < 24 -> plural(hours, "hour")
        hours < 24 * 7 -> plural(hours / 24, "day")
        hours < 24 * 31 -> plural(hours / (24 * 7), "week")
        hours < 24 * 365 -> plural(hours / (24 * 30), "month")
        else -> plural(hours / (24 * 365), "year")
    }

    private fun plural(n: Long, unit: String) = if (n == 1L) "1 $unit ago" else "$n ${unit}s ago"

    companion object {
        const val PAGE_SIZE = 6
        const val CHANNEL_PAGE_SIZE = 30
        const val RECOMMENDED = 10
        private val STOP_WORDS = setOf("los", "las", "con", "del", "para", "por", "que", "una", "the", "and", "videos", "video")
    }
}
