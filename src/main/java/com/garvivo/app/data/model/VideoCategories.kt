/*
 * Holds two fixed lists, built once when the object is first accessed: category chips that pair a
 * display label with a search query string, and suggested channels given only by id and name.
 */
package com.garvivo.app.data.model

object VideoCategories {

    /**
     * Chips keep their declared order, with "all" first. The first two have an empty query and
     * differ only in isPopular versus isTrending. Every later chip leaves both flags false and
     * relies on its query text.
     */
    val homeChips: List<VideoCategory> = listOf(
        VideoCategory(id = "all", label = "Todo", query = "", isPopular = true),
        VideoCategory(id = "trending", label = "Tendencias", query = "", isTrending = true),
        VideoCategory(id = "gaming", label = "Videojuegos", query = "videojuegos gameplay resumen español"),
        VideoCategory(id = "sports", label = "Deportes", query = "resumen futbol goles hoy"),
        VideoCategory(id = "music", label = "Música", query = "musica exitos video oficial"),
        VideoCategory(id = "movies", label = "Cine y Trailers", query = "trailers peliculas estrenos español"),
        VideoCategory(id = "podcasts", label = "Podcasts", query = "podcast entrevista completa español"),
        VideoCategory(id = "tech", label = "Tecnología", query = "tecnologia review celulares ia"),
        VideoCategory(id = "comedy", label = "Comedia", query = "comedia stand up entretenimiento"),
        VideoCategory(id = "news", label = "Noticias", query = "noticias hoy colombia mundo"),
        VideoCategory(id = "cooking", label = "Cocina", query = "recetas faciles cocina"),
        VideoCategory(id = "science", label = "Documentales", query = "documental historia ciencia español")
    )

    /**
     * Each entry sets only id and name, so the avatar, banner, subscriber text and description
     * stay empty, isSubscribed stays false and videos stays empty.
     */
    val suggestedChannels: List<VideoChannel> = listOf(
        VideoChannel("UCX6OQ3DkcsbYNE6H8uQQuVA", "MrBeast"),
        VideoChannel("UC7_gcs0Zlll-QiLmFrZ9N9Q", "PBS Space Time"),
        VideoChannel("UCykfeHMWpnfWkfxZtqesMYA", "Yeison Jiménez"),
        VideoChannel("UCqV7c_7j_fB0b2yE8T1y2xg", "Noticias Caracol")
    )
}
