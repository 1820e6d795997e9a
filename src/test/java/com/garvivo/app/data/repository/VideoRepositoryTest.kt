/*
 * The video lists of the app through VideoRepository, called as the view model calls it, against
 * the Invidious stand-in and its catalogue.
 */
package com.garvivo.app.data.repository

import androidx.test.core.app.ApplicationProvider
import com.garvivo.app.GarviVoApplication
import com.garvivo.app.data.model.VideoCategories
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.testing.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.invidious.InvidiousServer

@RunWith(RobolectricTestRunner::class)
class VideoRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<GarviVoApplication>()
    /**
     * This is a getter over the lazy StandIns.invidious, which is started once per JVM. Its
     * requests log therefore also holds the requests of earlier tests.
     */
    private val server get() = StandIns.invidious
    private lateinit var repo: VideoRepository

    @Before fun setUp() {
        StandIns.start()
        // The repository is built after StandIns.start has set the URLs. It shares the
        // application's library manager, so likes made there show up as isLiked flags in results.
        repo = VideoRepository(app.libraryManager)
    }

    /**
     * first throws NoSuchElementException if VideoCategories.homeChips has no chip with that id.
     */
    private fun chip(id: String) = VideoCategories.homeChips.first { it.id == id }
    /**
     * This is false for an empty list, so every assertion using it also proves the result is
     * non-empty.
     */
    private fun inCatalogue(items: List<VideoItem>) = items.isNotEmpty() && items.all { server.catalogue.video(it.id) != null }

    @Test
    fun homeChipsTrendingAndPopularListTheCatalogue() = runBlocking {
        // The mark is taken before the call, so only requests made by this getFeedPage are
        // searched for the trending path.
        val mark = server.requests.size
        val trending = repo.getFeedPage(1, chip("trending")).getOrThrow()
        assertTrue(server.requests.drop(mark).any { it.startsWith("/api/v1/trending?") })
        assertTrue(inCatalogue(trending) && "noche0Ofici" in trending.map { it.id })
        assertTrue(inCatalogue(repo.getFeedPage(1, chip("all")).getOrThrow()))
        val cooking = repo.getFeedPage(1, chip("cooking")).getOrThrow().map { it.id }
        assertTrue(cooking.containsAll(listOf("arepaQueso1", "arepaRellen", "ajiacoSanta")))
        // Page 2 is only checked for success, not for its contents.
        assertTrue(repo.getFeedPage(2, chip("trending")).isSuccess)
    }

    @Test
    fun searchMatchesTitlesSuggestsAndPagesWithLibraryFlags() = runBlocking {
        // The like is made before searching so that the result for this id carries isLiked true.
        app.libraryManager.toggleLike(VideoItem(id = "arepaQueso1", title = "Arepas", author = "Cocina"))
        val arepas = repo.searchVideos("arepas").getOrThrow()
        assertEquals(setOf("arepaQueso1", "arepaRellen"), arepas.map { it.id }.toSet())
        // Sorting by id puts arepaQueso1 before arepaRellen because 'Q' sorts before 'R', giving
        // the flags true then false.
        assertEquals(listOf(true, false), arepas.sortedBy { it.id }.map { it.isLiked })
        assertEquals(
            listOf("arepas de queso en 10 minutos", "arepas rellenas de pollo y aguacate"),
            repo.loadSearchSuggestions(" Are"),
        )

        val q = "resumen futbol goles hoy"
        val first = repo.searchVideos(q, page = 1).getOrThrow().map { it.id }
        val second = repo.searchVideos(q, page = 2).getOrThrow().map { it.id }
        // Page 1 is exactly PAGE_SIZE items, page 2 is non-empty and disjoint from it, and page 3
        // is empty. So this query must match between PAGE_SIZE + 1 and 2 × PAGE_SIZE catalogue
        // videos.
        assertEquals(InvidiousServer.PAGE_SIZE, first.size)
        assertTrue(second.isNotEmpty() && second.none { it in first })
        assertTrue(repo.searchVideos(q, page = 3).getOrThrow().isEmpty())
    }

    @Test
    fun shortsFeedAsksForShortVideosAndKeepsOnlyThem() = runBlocking {
        val shorts = repo.getShortsFeed().getOrThrow()
        // inCatalogue runs first through &&, so the !! lookup only runs for ids the catalogue
        // knows.
        assertTrue(inCatalogue(shorts) && shorts.all { server.catalogue.video(it.id)!!.lengthSeconds < 60 })
        assertTrue(server.requests.any { it.startsWith("/api/v1/search?") && "duration=short" in it })
    }

    @Test
    fun detailsBringRecommendationsCommentsAndStreams() = runBlocking {
        val details = repo.getVideoDetails(VideoItem(id = "arepaQueso1", title = "", author = ""))
        assertEquals("Arepas de queso en 10 minutos | receta fácil", details.video.title)
        assertEquals("Cocina Fácil Andina", details.video.author)
        // The direct URL must start with the server's latest_version endpoint for this id with
        // itag 136.
        assertTrue(details.video.directVideoUrl!!.startsWith("${server.url}/latest_version?id=arepaQueso1&itag=136"))
        val recommended = details.recommendedVideos
        // Recommendations must exclude the video itself and any item of 10 seconds or less.
        assertTrue(inCatalogue(recommended) && recommended.none { it.id == "arepaQueso1" || it.durationSeconds <= 10 })
        assertEquals("UCcocinaFacilAndina00001", recommended.first().authorId)

        val comments = repo.getComments("arepaQueso1")
        assertEquals(listOf("Laura M.", "Cocina Fácil Andina", "Andrés"), comments.map { it.author })
        // Only the comment whose author matches the video's author, Cocina Fácil Andina, is
        // flagged as the owner's.
        assertEquals(listOf(false, true, false), comments.map { it.isOwner })

        // A dubbed documentary: the Spanish track is picked and cached for the player.
        val dubbed = repo.getVideoDetails(VideoItem(id = "agujeroNegr", title = "", author = "")).video
        // lang%3Des is the percent-encoded form of lang=es.
        assertTrue(dubbed.spanishAudioUrl!!.contains("lang%3Des"))
        // The cache is filled by the getVideoDetails call above, so it must run before
        // getCachedSpanishAudio.
        assertEquals(dubbed.spanishAudioUrl, repo.getCachedSpanishAudio("agujeroNegr"))
    }

    @Test
    fun channelAndSubscriptionsGiveTheChannelVideos() = runBlocking {
        val channel = repo.getChannelDetails("UCgolesResumenesFC000001")
        assertEquals("Goles y Resúmenes FC", channel.name)
        assertTrue(channel.subscriberCountText.endsWith("suscriptores"))
        assertTrue(channel.bannerUrl.startsWith(server.url) && channel.avatarUrl.startsWith(server.url))
        val goles = setOf("golChilena1", "golesClasic", "golesSelecc")
        assertEquals(goles, channel.videos.map { it.id }.toSet())
        // A subscriptions feed over this single channel must give the same id set as the channel's
        // own videos.
        assertEquals(goles, repo.loadSubscriptionsFeed(listOf(channel)).map { it.id }.toSet())
    }

    @Test
    fun unknownIdsTakeTheFallbackPath() = runBlocking {
        val missing = VideoItem(id = "missing0000", title = "Guardado", author = "Nadie")
        // The id is unknown to the catalogue, so the details keep the title of the item passed in
        // and bring no recommendations.
        val details = repo.getVideoDetails(missing)
        assertEquals("Guardado", details.video.title)
        assertTrue(details.recommendedVideos.isEmpty())
        assertTrue(repo.getComments("missing0000").isEmpty())
        // For an unknown channel id the name comes from fallbackName, yet the videos must still be
        // catalogue videos.
        val channel = repo.getChannelDetails("UCmissing", fallbackName = "Ciencia Curiosa")
        assertEquals("Ciencia Curiosa", channel.name)
        assertTrue(inCatalogue(channel.videos))
    }
}
