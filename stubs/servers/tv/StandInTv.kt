/*
 * Stand-in for a smart TV on the local network (an LG webOS set with DIAL and a DLNA renderer),
 * which a run on this machine cannot have. It listens on 127.0.0.1 only, on free ports: SSDP
 * answers with its UPnP description, an HTTP server serves the description, the DIAL YouTube app
 * URL and AVTransport SOAP control, and a WebSocket server speaks SSAP (register, then requests
 * such as launch, play and pause). Every command it receives is recorded in [received].
 */
package stubs.tv

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class StandInTv(val friendlyName: String = "Stand-in TV") : AutoCloseable {
    private val host: InetAddress = InetAddress.getLoopbackAddress()
    private val http: HttpServer = HttpServer.create(InetSocketAddress(host, 0), 0)
    private val ssdp = DatagramSocket(InetSocketAddress(host, 0))
    private val ssap = ServerSocket(0, 50, host)
    private val clientKeys = CopyOnWriteArrayList<String>()

    /** What the TV received, one line each: "ssap <uri> <payload>", "dial POST <body>", "soap <action>"... */
    val received = CopyOnWriteArrayList<String>()

    val address: String get() = host.hostAddress
    val httpPort: Int get() = http.address.port
    val ssdpPort: Int get() = ssdp.localPort
    val ssapPort: Int get() = ssap.localPort

    /** The settings that point the app's discovery and control at this TV. */
    fun settings(): Map<String, String> = mapOf(
        "garvivo.tv.ssdpHost" to address,
        "garvivo.tv.ssdpPort" to ssdpPort.toString(),
        "garvivo.tv.subnet" to address.substringBeforeLast('.'),
        "garvivo.tv.lgPort" to ssapPort.toString(),
        "garvivo.tv.dialPort" to httpPort.toString()
    )

    fun start(): StandInTv {
        http.createContext("/") { ex -> ex.use { handleHttp(it) } }
        http.start()
        thread(isDaemon = true, name = "stand-in-tv-ssdp") { answerSsdp() }
        thread(isDaemon = true, name = "stand-in-tv-ssap") {
            while (!ssap.isClosed) {
                val client = runCatching { ssap.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { client.use { serveSsap(it) } }
            }
        }
        return this
    }

    override fun close() {
        http.stop(0)
        ssdp.close()
        ssap.close()
    }

    // ------------------------------------------------------------------ SSDP and HTTP

    private fun answerSsdp() {
        val buf = ByteArray(2048)
        while (!ssdp.isClosed) {
            val packet = DatagramPacket(buf, buf.size)
            runCatching { ssdp.receive(packet) }.getOrNull() ?: break
            val text = String(packet.data, 0, packet.length)
            if (!text.startsWith("M-SEARCH")) continue
            // Whatever ST the search names, ssdp:all included, is echoed back in a single reply,
            // and the MAN header is not checked; a UPnP device answers only the targets it
            // supports and sends one reply per device and service for ssdp:all.
            val st = Regex("(?im)^ST:\\s*(\\S+)").find(text)?.groupValues?.get(1) ?: "ssdp:all"
            val reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n" +
                "LOCATION: http://$address:$httpPort/description.xml\r\nSERVER: Linux/4.4 UPnP/1.0 stand-in/1.0\r\n" +
                "ST: $st\r\nUSN: uuid:stand-in-tv::$st\r\n\r\n").toByteArray()
            runCatching { ssdp.send(DatagramPacket(reply, reply.size, packet.socketAddress)) }
        }
    }

    private fun handleHttp(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().decodeToString()
        when {
            ex.requestMethod == "GET" && (path == "/description.xml" || path == "/ssdp/device-desc.xml") -> {
                ex.responseHeaders.add("Application-URL", "http://$address:$httpPort/apps/")
                reply(ex, 200, "text/xml", descriptionXml())
            }
            // Each launch gets 201 with a run Location. A GET of an app URL falls to the 404
            // below, whereas DIAL answers it with the app's status XML.
            ex.requestMethod == "POST" && path.startsWith("/apps/") && !path.endsWith("/run") -> {
                received += "dial POST ${path.removePrefix("/apps/")} $body"
                ex.responseHeaders.add("Location", "http://$address:$httpPort$path/run")
                reply(ex, 201, "text/plain", "")
            }
            ex.requestMethod == "DELETE" && path.startsWith("/apps/") -> {
                received += "dial DELETE ${path.removePrefix("/apps/")}"
                reply(ex, 200, "text/plain", "")
            }
            ex.requestMethod == "POST" && path == AV_TRANSPORT_PATH -> {
                val action = ex.requestHeaders.getFirst("SOAPACTION").orEmpty().substringAfter('#').trim('"')
                received += "soap $action $body"
                // Every action gets an empty response element and never a SOAP fault, whereas
                // AVTransport queries such as GetTransportInfo and GetPositionInfo return output
                // arguments.
                reply(
                    ex, 200, "text/xml",
                    "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                        "<s:Body><u:${action}Response xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"/>" +
                        "</s:Body></s:Envelope>"
                )
            }
            else -> reply(ex, 404, "text/plain", "not found")
        }
    }

    private fun descriptionXml() = """<?xml version="1.0"?>
<root xmlns="urn:schemas-upnp-org:device-1-0">
  <specVersion><major>1</major><minor>0</minor></specVersion>
  <device>
    <deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>
    <friendlyName>$friendlyName</friendlyName>
    <manufacturer>LG Electronics</manufacturer>
    <modelName>Stand-in webOS TV</modelName>
    <UDN>uuid:stand-in-tv</UDN>
    <serviceList>
      <service>
        <serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>
        <serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>
        <controlURL>$AV_TRANSPORT_PATH</controlURL>
        <eventSubURL>/upnp/event/AVTransport1</eventSubURL>
        <SCPDURL>/AVTransport.xml</SCPDURL>
      </service>
    </serviceList>
  </device>
</root>"""

    private fun reply(ex: HttpExchange, code: Int, type: String, text: String) {
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    // ------------------------------------------------------------------ SSAP over WebSocket

    private fun serveSsap(socket: Socket) {
        val input = socket.getInputStream()
        val output = socket.getOutputStream()
        // Only the Sec-WebSocket-Key line of the handshake is used. The GET method, the Upgrade
        // header and the Sec-WebSocket-Version 13 that RFC 6455 requires are not checked.
        val headers = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.toList()
        val key = headers.firstOrNull { it.startsWith("Sec-WebSocket-Key:", ignoreCase = true) }
            ?.substringAfter(':')?.trim() ?: return
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + WS_GUID).toByteArray())
        )
        output.write(
            ("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray()
        )
        output.flush()
        while (true) {
            val (opcode, payload) = readFrame(input) ?: return
            // Continuation (0x0) and pong frames match no branch and are dropped, so the later
            // parts of a fragmented message are lost.
            when (opcode) {
                0x1 -> answerSsap(output, payload.decodeToString())
                0x8 -> {
                    writeFrame(output, 0x8, payload)
                    return
                }
                0x9 -> writeFrame(output, 0xA, payload)
            }
        }
    }

    private fun answerSsap(out: OutputStream, text: String) {
        val id = field(text, "id")
        when (field(text, "type")) {
            "register" -> {
                val offered = field(text, "client-key")
                if (offered != null && offered !in clientKeys) {
                    send(out, """{"type":"error","id":"$id","error":"403 cancelled - unknown client-key"}""")
                    return
                }
                val newKey = offered ?: UUID.randomUUID().toString().also { clientKeys += it }
                received += if (offered == null) "ssap register (prompt)" else "ssap register (key)"
                if (offered == null) {
                    // The stand-in's user accepts the prompt at once.
                    send(out, """{"type":"response","id":"$id","payload":{"pairingType":"PROMPT","returnValue":true}}""")
                }
                send(out, """{"type":"registered","id":"$id","payload":{"client-key":"$newKey"}}""")
            }
            "request" -> {
                val uri = field(text, "uri")
                val payload = text.substringAfter("\"payload\":", "").dropLast(1)
                received += "ssap $uri $payload".trim()
                send(out, """{"type":"response","id":"$id","payload":{"returnValue":true}}""")
            }
        }
    }

    private fun field(json: String, name: String) =
        Regex("\"${Regex.escape(name)}\"\\s*:\\s*\"([^\"]*)\"").find(json)?.groupValues?.get(1)

    private fun send(out: OutputStream, text: String) = writeFrame(out, 0x1, text.toByteArray())

    @Synchronized
    private fun writeFrame(out: OutputStream, opcode: Int, payload: ByteArray) {
        out.write(0x80 or opcode)
        when {
            payload.size < 126 -> out.write(payload.size)
            payload.size < 65536 -> {
                out.write(126)
                out.write(payload.size shr 8)
                out.write(payload.size and 0xFF)
            }
            else -> {
                out.write(127)
                for (shift in 56 downTo 0 step 8) out.write(((payload.size.toLong() shr shift) and 0xFF).toInt())
            }
        }
        out.write(payload)
        out.flush()
    }

    /** One client frame (clients always mask), or null at the end of the stream. */
    private fun readFrame(input: InputStream): Pair<Int, ByteArray>? {
        val b0 = input.read().takeIf { it >= 0 } ?: return null
        val b1 = input.read().takeIf { it >= 0 } ?: return null
        var length = (b1 and 0x7F).toLong()
        if (length == 126L) length = ((input.read() shl 8) or input.read()).toLong()
        if (length == 127L) length = (0 until 8).fold(0L) { acc, _ -> (acc shl 8) or input.read().toLong() }
        // Unmasked frames are read like masked ones and the FIN bit is ignored; under RFC 6455 a
        // server closes the connection when a client frame is not masked.
        val mask = if (b1 and 0x80 != 0) input.readNBytes(4) else null
        val payload = input.readNBytes(length.toInt())
        if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
        return (b0 and 0x0F) to payload
    }

    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return if (sb.isEmpty()) null else sb.toString()
            if (c == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(c.toChar())
        }
    }

    private companion object {
        const val AV_TRANSPORT_PATH = "/upnp/control/AVTransport1"
        const val WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
    }
}
