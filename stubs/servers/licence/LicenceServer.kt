/*
 * Stands in for the subscription (licence) server that TitoSubscriptionManager and
 * VideoCloudSyncManager talk to. Login and verify always refuse with a denial body
 * ({ok:false, code, message}, status 401) that TitoAuthProtocol.parseDeniedPayload reads; it issues
 * no token and accepts no account. /api/app/sync keeps what each bearer token pushes per appId
 * and hands it back on the next pull as {ok:true, data}.
 */
package stubs.licence

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Binds on the loopback address at requestedPort (0 takes a free port), so port and url throw
 * until start and again after stop. A sync request without a bearer token gets the 401 denial but
 * is not counted in authRequests. A pull before any push, or for another appId, answers ok with
 * data null, and a later push for the same token and appId replaces the earlier one.
 */
class LicenceServer(private val requestedPort: Int = 0) {
    private var server: HttpServer? = null
    /** Pushed "data" objects keyed by "token|appId". */
    private val syncStore = ConcurrentHashMap<String, JsonObject>()
    /** Requests seen on login and verify, so a caller can tell whether any were made. */
    val authRequests = AtomicInteger()

    val port: Int get() = server?.address?.port ?: error("not started")
    val url: String get() = "http://127.0.0.1:$port"

    fun start(): LicenceServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        http.createContext("/api/app/login") { ex ->
            ex.use { deny(it, "INVALID_CREDENTIALS", "Usuario o contraseña incorrectos.") }
        }
        http.createContext("/api/app/verify") { ex ->
            ex.use { deny(it, "SESSION_INVALID", "Tu sesión no es válida. Inicia sesión nuevamente.") }
        }
        http.createContext("/api/app/sync") { ex -> ex.use { sync(it) } }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun deny(ex: HttpExchange, code: String, message: String) {
        if (!ex.requestURI.path.endsWith("/sync")) authRequests.incrementAndGet()
        ex.requestBody.readBytes()
        respond(ex, 401, JsonObject().apply {
            addProperty("ok", false)
            addProperty("code", code)
            addProperty("message", message)
        })
    }

    private fun sync(ex: HttpExchange) {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        if (token.isNullOrEmpty()) {
            return deny(ex, "TOKEN_REQUIRED", "Falta el token de sesión.")
        }
        when (ex.requestMethod) {
            "GET" -> {
                val appId = query(ex, "appId") ?: "video"
                respond(ex, 200, JsonObject().apply {
                    addProperty("ok", true)
                    add("data", syncStore["$token|$appId"])
                })
            }
            "POST" -> {
                val body = runCatching {
                    JsonParser.parseString(ex.requestBody.readBytes().decodeToString()).asJsonObject
                }.getOrNull()
                val data = body?.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
                if (data == null) {
                    respond(ex, 400, JsonObject().apply {
                        addProperty("ok", false)
                        addProperty("code", "BAD_REQUEST")
                        addProperty("message", "Falta data.")
                    })
                    return
                }
                val appId = body.get("appId")?.takeIf { it.isJsonPrimitive }?.asString ?: "video"
                syncStore["$token|$appId"] = data
                respond(ex, 200, JsonObject().apply { addProperty("ok", true) })
            }
            else -> respond(ex, 405, JsonObject().apply { addProperty("ok", false) })
        }
    }

    private fun query(ex: HttpExchange, name: String): String? =
        ex.requestURI.rawQuery?.split('&')
            ?.map { it.split('=', limit = 2) }
            ?.firstOrNull { it[0] == name }
            ?.getOrNull(1)
            ?.let { java.net.URLDecoder.decode(it, "UTF-8") }

    private fun respond(ex: HttpExchange, status: Int, json: JsonObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
