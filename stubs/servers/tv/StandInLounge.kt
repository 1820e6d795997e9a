/*
 * Stand-in for YouTube's lounge pairing server (the "link with TV code" service), which cannot be
 * had: it knows one screen paired under [pairingCode], hands out its screen and lounge token,
 * opens bind sessions and records the commands sent through them in [commands]. It listens on
 * 127.0.0.1 on a free port.
 */
package stubs.tv

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The screen id and lounge token are new random values for each instance, so only what get_screen
 * or get_lounge_token_batch returned will work. A bind without SID opens a session and answers
 * with a length-prefixed chunk carrying the new SID and gsessionid. Later binds must send that
 * pair plus loungeIdToken; only then are their form fields added to commands.
 */
class StandInLounge(
    val pairingCode: String = "123456789012",
    val screenName: String = "YouTube en la TV de la sala"
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val screenId = "screen-" + UUID.randomUUID().toString().take(8)
    private val loungeToken = "token-" + UUID.randomUUID().toString().take(8)
    private val sessions = ConcurrentHashMap<String, String>()

    /** The commands sent through bind sessions, as their form fields (req0__sc, req0_videoId...). */
    val commands = CopyOnWriteArrayList<Map<String, String>>()

    val origin: String get() = "http://${server.address.hostString}:${server.address.port}"

    fun start(): StandInLounge {
        server.createContext("/api/lounge/") { ex -> ex.use { handle(it) } }
        server.start()
        return this
    }

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val form = parse(ex.requestBody.readBytes().decodeToString())
        val query = parse(ex.requestURI.rawQuery.orEmpty())
        when (ex.requestURI.path) {
            "/api/lounge/pairing/get_screen" ->
                if (form["pairing_code"] == pairingCode) {
                    reply(
                        ex, 200,
                        """{"screen":{"accessType":"permanent","screenId":"$screenId","loungeToken":"$loungeToken","name":"$screenName"}}"""
                    )
                } else {
                    reply(ex, 404, """{"error":"pairing code not found"}""")
                }
            "/api/lounge/pairing/get_lounge_token_batch" -> {
                val screens = form["screen_ids"].orEmpty().split(',').filter { it == screenId }
                    .joinToString(",") { """{"screenId":"$it","loungeToken":"$loungeToken"}""" }
                reply(ex, 200, """{"screens":[$screens]}""")
            }
            "/api/lounge/bc/bind" -> {
                if (query["loungeIdToken"] != loungeToken) return reply(ex, 401, "Unauthorized")
                val sid = query["SID"]
                if (sid == null) {
                    val newSid = UUID.randomUUID().toString()
                    val gsession = UUID.randomUUID().toString()
                    sessions[newSid] = gsession
                    val chunk = """[[0,["c","$newSid","",8]],[1,["S","$gsession"]]]"""
                    reply(ex, 200, "${chunk.length}\n$chunk")
                } else if (sessions[sid] != query["gsessionid"]) {
                    reply(ex, 400, "Unknown SID")
                } else {
                    commands += form
                    reply(ex, 200, "ok")
                }
            }
            else -> reply(ex, 404, "not found")
        }
    }

    private fun parse(text: String): Map<String, String> = text.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun reply(ex: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
