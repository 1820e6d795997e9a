/*
 * Stands in for the videos, channels and comments of an Invidious instance: the small catalogue
 * that InvidiousServer serves. Ages are relative to the moment the server answers, so date
 * filters and "published" texts stay true on any day.
 */
package stubs.invidious

/**
 * Trending here filters on this field of the video's channel, unlike Invidious, which takes each
 * region's list from YouTube.
 */
data class CatalogueChannel(
    val id: String,
    val name: String,
    /** Region whose trending list shows the channel; blank means every region. */
    val country: String,
    val subCount: Long,
    val verified: Boolean,
    val description: String,
)

data class CatalogueComment(
    val author: String,
    val content: String,
    val likeCount: Int,
    val ageHours: Long,
    val byOwner: Boolean = false,
)

/**
 * Each video has only these fields here; formats, thumbnails and recommendations that Invidious
 * reads from YouTube are built from them by InvidiousServer.
 */
data class CatalogueVideo(
    val id: String,
    val title: String,
    val channelId: String,
    /** 0 for a live stream. */
    val lengthSeconds: Int,
    val viewCount: Long,
    val likeCount: Long,
    val ageHours: Long,
    val genre: String,
    val description: String,
    val keywords: List<String> = emptyList(),
    val liveNow: Boolean = false,
    /** Audio languages, original first; more than one means dubbed tracks. */
    val audioLanguages: List<String> = listOf("es"),
    val comments: List<CatalogueComment> = emptyList(),
)

class InvidiousCatalogue(val channels: List<CatalogueChannel>, val videos: List<CatalogueVideo>) {
    fun channel(id: String): CatalogueChannel? = channels.firstOrNull { it.id == id }
    fun video(id: String): CatalogueVideo? = videos.firstOrNull { it.id == id }
    fun channelOf(video: CatalogueVideo): CatalogueChannel = channel(video.channelId)!!

    companion object {
        private const val COCINA = "UCcocinaFacilAndina00001"
        private const val GOLES = "UCgolesResumenesFC000001"
        private const val TECNO = "UCtecnoReviewLatam000001"
        private const val MUSICA = "UCmusicaLatinaOficial001"
        private const val NOTICIAS = "UCnoticieroAndinoEnVivo1"
        private const val CIENCIA = "UCcienciaCuriosaDocs0001"

        /**
         * Invidious serves whatever YouTube holds; this stub knows only these six channels and
         * twenty videos. Every age is counted back from the moment of the request, so a video 30
         * hours old is dated 108,000 seconds before then.
         */
        fun default() = InvidiousCatalogue(
            channels = listOf(
                CatalogueChannel(COCINA, "Cocina Fácil Andina", "CO", 1_250_000, true, "Recetas caseras colombianas explicadas paso a paso."),
                CatalogueChannel(GOLES, "Goles y Resúmenes FC", "CO", 3_400_000, true, "Resumen de cada jornada del fútbol colombiano y la Selección."),
                CatalogueChannel(TECNO, "Tecno Review Latam", "MX", 880_000, false, "Reviews de celulares, tecnología y videojuegos en español."),
                CatalogueChannel(MUSICA, "Música Latina Oficial", "", 12_000_000, true, "Videos oficiales y conciertos de música latina."),
                CatalogueChannel(NOTICIAS, "Noticiero Andino", "CO", 2_100_000, true, "Noticias de Colombia y el mundo, con señal en vivo."),
                CatalogueChannel(CIENCIA, "Ciencia Curiosa", "ES", 640_000, false, "Documentales de ciencia e historia contados en español."),
            ),
            videos = listOf(
                CatalogueVideo(
                    "arepaQueso1", "Arepas de queso en 10 minutos | receta fácil", COCINA, 612, 845_000, 32_000, 30,
                    "Howto & Style", "Receta casera con queso campesino y masa de maíz.", listOf("receta", "cocina colombiana"),
                    comments = listOf(
                        CatalogueComment("Laura M.", "Me quedaron perfectas, gracias por la receta", 120, 20),
                        CatalogueComment("Cocina Fácil Andina", "¡Qué bueno! Prueben también con queso costeño", 95, 19, byOwner = true),
                        CatalogueComment("Andrés", "¿Se pueden hacer con harina de trigo?", 4, 3),
                    ),
                ),
                CatalogueVideo(
                    "arepaRellen", "Arepas rellenas de pollo y aguacate", COCINA, 745, 390_000, 15_000, 120,
                    "Howto & Style", "Receta de relleno de pollo desmechado con aguacate.", listOf("receta", "pollo"),
                    comments = listOf(CatalogueComment("Marta", "La hice para el desayuno y a todos les encantó", 33, 100)),
                ),
                CatalogueVideo(
                    "ajiacoSanta", "Ajiaco santafereño tradicional paso a paso", COCINA, 1380, 1_200_000, 48_000, 400,
                    "Howto & Style", "La receta tradicional de Bogotá con tres papas y guascas.", listOf("receta", "sopa"),
                ),
                CatalogueVideo(
                    "aguacateSh1", "Truco para pelar aguacate en segundos #shorts", COCINA, 38, 2_300_000, 140_000, 20,
                    "Howto & Style", "Un truco de cocina rápido.", listOf("shorts", "truco"),
                ),
                CatalogueVideo(
                    "golesClasic", "Resumen y goles: Nacional vs Millonarios | Liga colombiana", GOLES, 598, 2_800_000, 90_000, 10,
                    "Sports", "Resumen completo del clásico con todos los goles de hoy.", listOf("futbol", "resumen", "goles"),
                    comments = listOf(
                        CatalogueComment("Hincha Verde", "Qué partidazo, el segundo gol fue una obra de arte", 410, 8),
                        CatalogueComment("Diego", "El árbitro se equivocó en el penal", 150, 7),
                    ),
                ),
                CatalogueVideo(
                    "golesSelecc", "Todos los goles de la Selección Colombia en eliminatorias", GOLES, 1520, 4_100_000, 210_000, 200,
                    "Sports", "Recopilación de goles de las eliminatorias al mundial.", listOf("futbol", "goles", "seleccion"),
                ),
                CatalogueVideo(
                    "golChilena1", "Golazo de chilena en el último minuto #shorts", GOLES, 27, 5_600_000, 300_000, 6,
                    "Sports", "El gol de la fecha.", listOf("shorts", "futbol", "goles"),
                ),
                CatalogueVideo(
                    "celularGama", "Review: el mejor celular de gama media de 2026", TECNO, 842, 310_000, 12_000, 50,
                    "Science & Technology", "Review completa en español: cámara, batería y rendimiento.", listOf("tecnologia", "review", "celulares"),
                    comments = listOf(CatalogueComment("TecnoFan", "¿Y la batería cuánto dura jugando?", 21, 30)),
                ),
                CatalogueVideo(
                    "iaExplicada", "Inteligencia artificial explicada en 8 minutos", TECNO, 488, 520_000, 27_000, 90,
                    "Science & Technology", "Qué es la IA y cómo funciona, explicado en español.", listOf("tecnologia", "ia"),
                ),
                CatalogueVideo(
                    "celularSh01", "Truco oculto de tu celular que no conocías #shorts", TECNO, 45, 1_900_000, 88_000, 30,
                    "Science & Technology", "Un truco de configuración.", listOf("shorts", "tecnologia", "truco"),
                ),
                CatalogueVideo(
                    "videojuegoR", "Resumen gameplay: el videojuego del año en español", TECNO, 1100, 270_000, 9_000, 60,
                    "Gaming", "Gameplay comentado y resumen de la historia.", listOf("videojuegos", "gameplay", "gaming"),
                ),
                CatalogueVideo(
                    "vallenatoOf", "Canción del río (Video Oficial) - Los Vallenatos del Sur", MUSICA, 214, 18_500_000, 610_000, 72,
                    "Music", "Video oficial del nuevo sencillo.", listOf("musica", "vallenato", "video oficial"),
                    comments = listOf(CatalogueComment("Sofía", "Esta canción me recuerda a mi tierra", 2_300, 60)),
                ),
                CatalogueVideo(
                    "noche0Ofici", "Noche de estrellas (Video Oficial) - Dúo Caribe", MUSICA, 198, 25_000_000, 900_000, 26,
                    "Music", "Video oficial, uno de los éxitos del año.", listOf("musica", "exitos", "video oficial"),
                ),
                CatalogueVideo(
                    "cumbiaVivo1", "Concierto de cumbia en vivo desde Barranquilla", MUSICA, 0, 12_400, 3_100, 2,
                    "Music", "Transmisión en vivo del festival.", listOf("musica", "cumbia", "en vivo"), liveNow = true,
                ),
                CatalogueVideo(
                    "noticiasVvo", "Noticias en vivo: Colombia y el mundo hoy", NOTICIAS, 0, 45_000, 2_000, 1,
                    "News & Politics", "Señal en vivo del noticiero.", listOf("noticias", "colombia", "en vivo"), liveNow = true,
                ),
                CatalogueVideo(
                    "semanaNotic", "Resumen de noticias de la semana en 15 minutos", NOTICIAS, 905, 640_000, 18_000, 40,
                    "News & Politics", "Lo más importante de Colombia y el mundo esta semana.", listOf("noticias", "resumen"),
                    comments = listOf(CatalogueComment("Carlos", "Muy completo el resumen, gracias", 12, 30)),
                ),
                CatalogueVideo(
                    "noticiaSh01", "Lo que debes saber hoy en 50 segundos #shorts", NOTICIAS, 50, 880_000, 21_000, 8,
                    "News & Politics", "Las noticias de hoy, rápido.", listOf("shorts", "noticias"),
                ),
                CatalogueVideo(
                    "agujeroNegr", "Agujeros negros: documental completo en español", CIENCIA, 2650, 3_300_000, 150_000, 700,
                    "Education", "Documental de ciencia doblado al español.", listOf("documental", "ciencia", "espacio"),
                    audioLanguages = listOf("en", "es"),
                    comments = listOf(
                        CatalogueComment("Astro", "El mejor documental de ciencia que he visto", 540, 500),
                        CatalogueComment("Ciencia Curiosa", "Gracias, pronto la segunda parte", 300, 480, byOwner = true),
                    ),
                ),
                CatalogueVideo(
                    "historiaMay", "La historia oculta de los mayas | documental", CIENCIA, 1960, 1_100_000, 61_000, 300,
                    "Education", "Documental de historia sobre la civilización maya.", listOf("documental", "historia"),
                ),
                CatalogueVideo(
                    "cienciaSh01", "Un dato de ciencia que te volará la cabeza #shorts", CIENCIA, 33, 2_700_000, 120_000, 15,
                    "Education", "Dato curioso de ciencia.", listOf("shorts", "ciencia"),
                ),
            ),
        )
    }
}
