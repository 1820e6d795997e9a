/*
 * Finds smart TVs on the local network (SSDP, a subnet port probe, mDNS and the system's Google Cast
 * routes), casts the current video to one over the route it offers (YouTube lounge, LG webOS SSAP,
 * DIAL, DLNA AVTransport or Google Cast), controls and stops it, pairs TVs by their YouTube code and
 * serves the web-cast page. Its state is one CastUiState flow. The network addresses are settings
 * (JVM system properties garvivo.tv.*) that default to the real ones.
 */
package com.garvivo.app.cast

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.net.nsd.NsdManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.edit
import androidx.mediarouter.media.MediaRouter
import com.garvivo.app.data.api.RetrofitClient
import com.garvivo.app.data.model.VideoItem
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * State lives in one StateFlow that public calls update at once, while network and socket work
 * runs later on scope; work that touches MediaRouter or the Cast session manager is posted to
 * mainHandler instead.
 */
class SmartTvCastManager(context: Context) {
    /**
     * Keeping the application context means a manager that outlives a screen holds no reference to
     * the caller's activity.
     */
    private val appContext = context.applicationContext

    /**
     * Internal rather than private, so helper classes that receive this manager, such as
     * CastSessionListener and the task classes, can reach the same flow.
     */
    internal val _state = MutableStateFlow(CastUiState())
    val state: StateFlow<CastUiState> = _state.asStateFlow()

    /**
     * SupervisorJob keeps a failed launch, such as a single probe or a single cast, from
     * cancelling the scope or the other jobs running in it. Dispatchers.IO suits the blocking
     * socket and OkHttp execute calls made here.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The keys stored here are the paired-TV list (PAIRED_TVS_KEY), the per-address LG keys
     * "lg_key_<ip>" and the lounge device id.
     */
    internal val prefs: SharedPreferences =
        appContext.getSharedPreferences("garvivo_smart_tv_prefs", Context.MODE_PRIVATE)
    /**
     * Used for UPnP descriptions, DIAL, DLNA SOAP, the lounge API and Invidious. A connect takes
     * at most 4 s and each read at most 10 s.
     */
    internal val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    // The LG handshake waits for the user to accept on the TV, so its socket has no read timeout.
    private val webSocketClient by lazy { httpClient.newBuilder().readTimeout(0, TimeUnit.SECONDS).build() }

    // Google Cast: the context arrives through bindActivityCastContext; a device chosen or a video
    // prepared before its session starts waits in the pending fields.
    @Volatile internal var castContext: CastContext? = null
    internal val castListenerAttached = AtomicBoolean(false)
    internal val castSessionListener = CastSessionListener(this)
    /**
     * Each update reads the current session's client again rather than a captured one. With no
     * session it returns and leaves isRemotePlaying unchanged.
     */
    internal val remoteMediaCallback = object : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() {
            val client = castContext?.sessionManager?.currentCastSession?.remoteMediaClient ?: return
            _state.update { it.copy(isRemotePlaying = client.isPlaying) }
        }
    }
    /**
     * These are set by connectDevice, castVideo and prepareCurrentVideoForNativeCastSelection.
     * stopCasting clears only the video and the callback, so the staged device stays.
     */
    @Volatile internal var pendingGoogleCastDevice: SmartTvDevice? = null
    @Volatile internal var pendingGoogleCastVideo: VideoItem? = null
    @Volatile internal var pendingGoogleCastPosSec: Int = 0
    @Volatile internal var pendingGoogleCastCallback: (() -> Unit)? = null

    /**
     * googleCastTvs is keyed by route id and refilled whole on each route sync. lanTvs is keyed by
     * "tv_<host>" and only merged into, so LAN TVs build up across scans until removePairedTv
     * drops one. Concurrent maps because subnet probes write from parallel coroutines.
     */
    internal val googleCastTvs = ConcurrentHashMap<String, SmartTvDevice>()
    private val lanTvs = ConcurrentHashMap<String, SmartTvDevice>()
    /**
     * Kept so that the next scan can stop the previous mDNS discovery before it starts a new one.
     */
    private var nsdListener: NsdDiscoveryListener? = null

    // Web cast: the local server, the video its page shows and the progressive MP4 URLs found.
    @Volatile private var httpServer: ServerSocket? = null
    @Volatile private var servedVideo: VideoItem? = null
    /**
     * Maps a video id to its progressive MP4 URL. resolveProgressiveMp4Fallback fills it, and
     * buildWebCastPage only offers an MP4 source once an entry exists.
     */
    private val progressiveMp4Urls = ConcurrentHashMap<String, String>()

    /**
     * rid counts bind requests: it starts at 1 and is incremented before use, so the first command
     * sends RID=2 after the bind's RID=0. ofs supplies AID 0, 1, 2… in order.
     */
    private class LoungeSession(val screenId: String, val token: String, val sid: String, val gsessionId: String) {
        val rid = AtomicInteger(1)
        val ofs = AtomicInteger(0)
    }
    /**
     * There is one lounge session at a time. It is replaced when the screen or token differs and
     * dropped when a command is refused.
     */
    @Volatile private var loungeSession: LoungeSession? = null
    /**
     * Created once and then persisted, so every bind from this install sends the same id. Because
     * it is lazy, the preference is only read on first lounge use.
     */
    private val loungeDeviceId by lazy {
        prefs.getString("lounge_device_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit { putString("lounge_device_id", it) }
        }
    }

    // Settings, read each time so a run can point them at this machine.
    private val ssdpHost get() = System.getProperty("garvivo.tv.ssdpHost") ?: "239.255.255.250"
    private val ssdpPort get() = System.getProperty("garvivo.tv.ssdpPort")?.toIntOrNull() ?: 1900
    private val lgPort get() = System.getProperty("garvivo.tv.lgPort")?.toIntOrNull() ?: 3000
    private val dialPort get() = System.getProperty("garvivo.tv.dialPort")?.toIntOrNull() ?: 8008
    /**
     * Trimming the trailing slash lets each API path be appended with exactly one slash.
     */
    private val loungeOrigin get() = (System.getProperty("garvivo.tv.lounge") ?: "https://www.youtube.com").trimEnd('/')
    private val webCastPort get() = System.getProperty("garvivo.tv.webCastPort")?.toIntOrNull() ?: 8765

    /**
     * Fills discoveredTvs with the TVs paired earlier, so they are listed before any scan runs.
     */
    init {
        rebuildDiscoveredTvList()
    }

    /** Binds the Cast framework's shared context; CastContextCallback attaches the session listener. */
    fun bindActivityCastContext(activity: Activity) {
        CastContextCallback(this).invoke(CastContext.getSharedInstance(activity))
    }

    // ---------------------------------------------------------------- discovery

    fun scanForSmartTvs() {
        // A call made while a scan is already running returns without doing anything. isScanning
        // is set before the work starts, and only the launched job resets it.
        if (_state.value.isScanning) return
        _state.update { it.copy(isScanning = true, lastScanError = null) }
        // Route sync runs on the main thread because it reads MediaRouter. mDNS discovery and the
        // launched SSDP/subnet task run alongside it.
        mainHandler.post { syncGoogleCastRoutes() }
        startNsdDiscovery()
        scope.launch {
            // The failure is caught so isScanning always goes back to false. An error set during
            // the scan, such as the Wi-Fi message from scanLocalSubnetSmartTvPorts, takes
            // precedence over the generic failure text.
            val failure = runCatching { ScanForSmartTvsTask(this@SmartTvCastManager).run(this) }.exceptionOrNull()
            rebuildDiscoveredTvList()
            _state.update {
                it.copy(
                    isScanning = false,
                    lastScanError = it.lastScanError ?: failure?.let { "La búsqueda de televisores falló: ${failure.message}" }
                )
            }
        }
    }

    private fun startNsdDiscovery() {
        // Any failure, such as a missing NSD service or rejected discovery, is swallowed, so the
        // other discovery paths still run.
        runCatching {
            val nsd = appContext.getSystemService(Context.NSD_SERVICE) as NsdManager
            // The old listener is stopped first so that repeated scans never leave two discoveries
            // active; a fresh listener object is used each time.
            nsdListener?.let { old -> runCatching { nsd.stopServiceDiscovery(old) } }
            val listener = NsdDiscoveryListener(nsd, this)
            nsdListener = listener
            nsd.discoverServices("_googlecast._tcp", NsdManager.PROTOCOL_DNS_SD, listener)
        }
    }

    /** Lists the system's media routes that match the Cast receiver (main thread). */
    internal fun syncGoogleCastRoutes() {
        // Nothing happens until a CastContext is bound. The default route (the phone itself) and
        // routes that the receiver's selector rejects are excluded.
        val selector = castContext?.mergedSelector ?: return
        val routes = MediaRouter.getInstance(appContext).routes
            .filter { !it.isDefault && it.matchesSelector(selector) }
        // Clearing before refilling drops routes that have left the network.
        googleCastTvs.clear()
        routes.forEach { route ->
            googleCastTvs[route.id] = SmartTvDevice(
                id = "gcast_${route.id}",
                name = route.name,
                castRouteId = route.id,
                isGoogleCast = true
            )
        }
        rebuildDiscoveredTvList()
    }

    /** Sends SSDP M-SEARCH requests and collects the LOCATION of every answer for a few seconds. */
    internal fun discoverSsdpLocations(): List<String> {
        // A linked set removes duplicate answers, since one TV may reply to each of the three
        // search targets, while keeping arrival order.
        val found = linkedSetOf<String>()
        // A socket error ends collection early, but the locations already found are still
        // returned.
        runCatching {
            DatagramSocket().use { socket ->
                socket.soTimeout = 500
                val target = InetAddress.getByName(ssdpHost)
                // One M-SEARCH per search target. MX: 2 asks devices to reply within 2 seconds,
                // which falls inside the listening window.
                SSDP_SEARCH_TARGETS.forEach { st ->
                    val msg = ("M-SEARCH * HTTP/1.1\r\nHOST: $ssdpHost:$ssdpPort\r\n" +
                        "MAN: \"ssdp:discover\"\r\nMX: 2\r\nST: $st\r\n\r\n").toByteArray()
                    socket.send(DatagramPacket(msg, msg.size, target, ssdpPort))
                }
                val deadline = System.currentTimeMillis() + SSDP_WINDOW_MS
                val buf = ByteArray(4096)
                while (System.currentTimeMillis() < deadline) {
                    val packet = DatagramPacket(buf, buf.size)
                    try {
                        socket.receive(packet)
                    } catch (_: SocketTimeoutException) {
                        continue
                    }
                    val text = String(packet.data, 0, packet.length)
                    // The header is matched at any line start and in any letter case, and the
                    // first whitespace-free token after it is kept.
                    LOCATION_REGEX.find(text)?.groupValues?.get(1)?.let { found += it }
                }
            }
        }
        return found.toList()
    }

    /** Reads one UPnP description; a TV offering DIAL, AVTransport or LG webOS becomes a device. */
    internal fun inspectTvLocation(loc: String): SmartTvDevice? = runCatching {
        httpClient.newCall(Request.Builder().url(loc).build()).execute().use { resp ->
            if (!resp.isSuccessful) return@use null
            val xml = resp.body?.string().orEmpty()
            // The response's request URL is the final one after any redirects, so the host and the
            // relative controlURL are resolved against where the description actually came from.
            val url = resp.request.url
            val host = url.host
            fun tag(name: String) = Regex("<$name>([^<]*)</$name>").find(xml)?.groupValues?.get(1)?.trim()
            val manufacturer = tag("manufacturer").orEmpty()
            val avTransport = AV_TRANSPORT_SERVICE_REGEX.find(xml)?.value
                ?.let { Regex("<controlURL>([^<]+)</controlURL>").find(it)?.groupValues?.get(1)?.trim() }
                ?.let { url.resolve(it)?.toString() }
            val dialUrl = resp.header("Application-URL")
            val isLg = manufacturer.startsWith("LG", ignoreCase = true)
            if (dialUrl == null && avTransport == null && !isLg) return@use null
            SmartTvDevice(
                id = "tv_$host",
                name = tag("friendlyName") ?: "Smart TV",
                manufacturer = manufacturer,
                hostIp = host,
                dialAppUrl = dialUrl,
                avTransportControlUrl = avTransport,
                lgWebOsIp = if (isLg) host else null
            )
        }
    }.getOrNull()

    /** Probes every host of the local /24 for the LG webOS and DIAL ports. */
    internal suspend fun scanLocalSubnetSmartTvPorts() {
        val prefix = System.getProperty("garvivo.tv.subnet")
            ?: getLocalWifiIp()?.substringBeforeLast('.')
            ?: run {
                _state.update { it.copy(lastScanError = "Conéctate a una red Wi-Fi para buscar televisores.") }
                return
            }
        // At most 32 of the 254 probes run at once. coroutineScope waits for all of them before
        // the list is rebuilt.
        val gate = Semaphore(SUBNET_PARALLELISM)
        coroutineScope {
            for (octet in 1..254) {
                launch { gate.withPermit { ProbeSubnetHostTask(prefix, octet, this@SmartTvCastManager).run() } }
            }
        }
        rebuildDiscoveredTvList()
    }

    /**
     * An open LG port adds a placeholder LG device. An open DIAL port fetches that host's
     * description. Both share the id "tv_<host>", so mergeLanTv folds them into one entry.
     */
    internal fun probeSingleHostForTv(host: String) {
        if (isPortOpen(host, lgPort)) {
            mergeLanTv(
                SmartTvDevice(id = "tv_$host", name = LG_PROBE_NAME, manufacturer = "LG", hostIp = host, lgWebOsIp = host)
            )
        }
        if (isPortOpen(host, dialPort)) {
            inspectTvLocation("http://$host:$dialPort/ssdp/device-desc.xml")?.let { mergeLanTv(it) }
        }
    }

    /**
     * True only if a TCP connect succeeds within PROBE_TIMEOUT_MS. Refusal, timeout or an
     * unresolvable host all give false.
     */
    private fun isPortOpen(host: String, port: Int): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress(host, port), PROBE_TIMEOUT_MS) }
    }.isSuccess

    /** Adds a LAN TV, or completes the one already known under its id with the routes it adds. */
    internal fun mergeLanTv(tv: SmartTvDevice) {
        // Values found first are kept, and later finds only fill the gaps, except that the probe
        // placeholder name yields to a real one. For example, a probe entry "LG webOS TV" with
        // lgWebOsIp, merged with an SSDP find named "Sala" with a DIAL URL, becomes "Sala" with
        // both routes.
        lanTvs.merge(tv.id, tv) { old, new ->
            old.copy(
                name = if (old.name == LG_PROBE_NAME) new.name else old.name,
                manufacturer = old.manufacturer.ifBlank { new.manufacturer },
                hostIp = old.hostIp.ifBlank { new.hostIp },
                dialAppUrl = old.dialAppUrl ?: new.dialAppUrl,
                avTransportControlUrl = old.avTransportControlUrl ?: new.avTransportControlUrl,
                lgWebOsIp = old.lgWebOsIp ?: new.lgWebOsIp
            )
        }
    }

    internal fun rebuildDiscoveredTvList() {
        // Paired TVs come first, then LAN and Google Cast TVs each sorted by name. distinctBy
        // keeps the first entry for each id, so a saved paired entry wins over a discovered one
        // with the same id.
        val all = pairedTvs() + lanTvs.values.sortedBy { it.name } + googleCastTvs.values.sortedBy { it.name }
        _state.update { it.copy(discoveredTvs = all.distinctBy { tv -> tv.id }) }
    }

    private fun pairedTvs(): List<SmartTvDevice> {
        val json = prefs.getString(PAIRED_TVS_KEY, null) ?: return emptyList()
        // Corrupt or unreadable JSON is treated as no paired TVs rather than an error.
        return runCatching { Gson().fromJson<List<SmartTvDevice>>(json, PAIRED_LIST_TYPE) }.getOrNull().orEmpty()
    }

    private fun savePairedTvs(tvs: List<SmartTvDevice>) {
        prefs.edit { putString(PAIRED_TVS_KEY, Gson().toJson(tvs)) }
    }

    /** Forgets a TV: its pairing, its saved LG key and its place in the list. */
    fun removePairedTv(tvId: String) {
        // The device is looked up before anything is removed, so its LG address is still known
        // when its key is deleted.
        val tv = _state.value.discoveredTvs.firstOrNull { it.id == tvId }
        savePairedTvs(pairedTvs().filterNot { it.id == tvId })
        lanTvs.remove(tvId)
        tv?.lgWebOsIp?.let { ip -> prefs.edit { remove("lg_key_$ip") } }
        if (_state.value.connectedTv?.id == tvId) stopCasting()
        rebuildDiscoveredTvList()
    }

    fun clearStatusMessage() {
        _state.update { it.copy(statusMessage = null) }
    }

    // ---------------------------------------------------------------- casting

    fun connectDevice(device: SmartTvDevice) {
        // A Google Cast device is only staged, with no video, and its route is selected, so
        // connectedTv is not set here. For other TVs nothing is sent to the TV; the device is
        // simply recorded as connected.
        if (device.isGoogleCast) {
            pendingGoogleCastDevice = device
            pendingGoogleCastVideo = null
            pendingGoogleCastCallback = null
            selectGoogleCastRoute(device)
            return
        }
        _state.update { it.copy(connectedTv = device, statusMessage = "Conectado a ${device.name}") }
    }

    fun castVideo(device: SmartTvDevice, video: VideoItem, positionSeconds: Int, onCastStartedOnPhone: () -> Unit) {
        if (device.isGoogleCast) {
            pendingGoogleCastDevice = device
            pendingGoogleCastVideo = video
            pendingGoogleCastPosSec = positionSeconds
            pendingGoogleCastCallback = onCastStartedOnPhone
            val session = castContext?.sessionManager?.currentCastSession
            // With a live session the video loads at once; otherwise selecting the route starts
            // one and the staged values are used then.
            if (session != null && session.isConnected) {
                scope.launch { LoadGoogleCastRouteTask(this@SmartTvCastManager, session, device, video).run() }
            } else {
                selectGoogleCastRoute(device)
            }
            return
        }
        // The previous TV is read before the launch, so the stop below targets the TV that was
        // connected when the call was made.
        val previous = _state.value.connectedTv
        _state.update {
            it.copy(statusMessage = "Conectando a ${device.name}...", isPreparingYouTube = true, prepareProgress = 0f)
        }
        scope.launch {
            // Moving to another TV stops the one left behind, but an open web cast stays.
            if (previous != null && previous.id != device.id) {
                StopCastingTask(previous, this@SmartTvCastManager, keepWebCast = true).run()
            }
            // null means a route played the video. An exception from any route becomes the generic
            // message, and the whole attempt ends there.
            val error = runCatching { sendVideoToTv(device, video, positionSeconds) }
                .getOrElse { "No se pudo conectar con ${device.name}." }
            _state.update {
                if (error == null) {
                    it.copy(
                        connectedTv = device,
                        activeCastVideo = video,
                        isRemotePlaying = true,
                        statusMessage = "Transmitiendo a ${device.name}",
                        isPreparingYouTube = false,
                        prepareProgress = null
                    )
                } else {
                    it.copy(statusMessage = error, isPreparingYouTube = false, prepareProgress = null)
                }
            }
            // The callback runs on the main thread and only after success, once the state already
            // shows the TV as connected.
            if (error == null) withContext(Dispatchers.Main) { notifyCastStarted(onCastStartedOnPhone) }
        }
    }

    /** Tries the TV's routes in order until one plays the video: null then, else the last error. */
    private suspend fun sendVideoToTv(tv: SmartTvDevice, video: VideoItem, positionSeconds: Int): String? {
        // Routes are tried in this order: lounge, LG webOS, DIAL, DLNA. Only those the device has
        // data for are included.
        val routes = buildList<suspend () -> String?> {
            if (!tv.loungeScreenId.isNullOrBlank()) add { castViaLounge(tv, video, positionSeconds) }
            if (!tv.lgWebOsIp.isNullOrBlank()) add { castViaLgWebOs(tv.lgWebOsIp, video) }
            if (tv.dialAppUrl != null) add { castViaDial(tv.dialAppUrl, video, positionSeconds) }
            if (tv.avTransportControlUrl != null) add { castViaDlna(tv.avTransportControlUrl, video, positionSeconds) }
        }
        var error: String? = null
        // Progress is reported before each route: with 3 routes it reads 0, 33.3 and 66.7. The
        // first route that returns null ends the method with success; otherwise its error is
        // remembered and the next route is tried.
        routes.forEachIndexed { index, route ->
            _state.update { it.copy(prepareProgress = 100f * index / routes.size) }
            error = route() ?: return null
        }
        // error stays null only when no route was listed, which gives the "unsupported" message.
        return error ?: "${tv.name} no admite ningún modo de transmisión compatible."
    }

    private fun castViaLounge(tv: SmartTvDevice, video: VideoItem, positionSeconds: Int): String? {
        val screenId = tv.loungeScreenId ?: return null
        // A freshly fetched token is preferred, and the token stored at pairing is the fallback.
        val token = refreshLoungeToken(screenId) ?: tv.loungeToken
        if (token == null || !ensureLoungeSession(token, screenId)) {
            return "No se pudo abrir la sesión con ${tv.name}. Vuelve a vincular la TV con su código."
        }
        // One setPlaylist command containing this single video, starting at index 0 and at the
        // given second.
        val body = FormBody.Builder()
            .add("count", "1")
            .add("req0__sc", "setPlaylist")
            .add("req0_videoId", video.id)
            .add("req0_currentTime", positionSeconds.toString())
            .add("req0_currentIndex", "0")
            .add("req0_videoIds", video.id)
            .build()
        return if (sendLoungeCommand(token, body)) null else "${tv.name} no aceptó el video."
    }

    /** LG webOS: registers over SSAP (the user may have to accept on the TV) and launches YouTube. */
    private fun castViaLgWebOs(tvIp: String, video: VideoItem): String? {
        // From here on, the local page at / shows this video.
        servedVideo = video
        val savedKey = AtomicReference<String?>(prefs.getString("lg_key_$tvIp", null))
        val errRef = AtomicReference<String?>(null)
        val latch = CountDownLatch(1)
        val success = AtomicBoolean(false)
        val listener = LgWebOsSocketListener(this, savedKey, AtomicBoolean(false), tvIp, errRef, latch, video, success)
        val socket = webSocketClient.newWebSocket(Request.Builder().url("ws://$tvIp:$lgPort/").build(), listener)
        // Waits up to 45 s for the listener to count down, which leaves time for the on-TV prompt;
        // on timeout the socket is cancelled. The result comes from the success flag, then from
        // the listener's error, then from a generic message.
        if (!latch.await(LG_PROMPT_TIMEOUT_S, TimeUnit.SECONDS)) socket.cancel()
        if (success.get()) return null
        return errRef.get() ?: "No se pudo conectar con tu TV LG."
    }

    private fun castViaDial(dialAppUrl: String, video: VideoItem, positionSeconds: Int): String? {
        val req = Request.Builder()
            .url(dialAppUrl.trimEnd('/') + "/YouTube")
            .post("v=${video.id}&t=$positionSeconds".toRequestBody("text/plain; charset=utf-8".toMediaType()))
            .build()
        val ok = runCatching { httpClient.newCall(req).execute().use { it.isSuccessful } }.getOrDefault(false)
        return if (ok) null else "La TV no pudo abrir YouTube por DIAL."
    }

    private suspend fun castViaDlna(controlUrl: String, video: VideoItem, positionSeconds: Int): String? {
        // DLNA needs a direct MP4 URL. The URI is set first, then Play is sent.
        val url = resolveProgressiveMp4Fallback(video.id) ?: return "No hay un archivo MP4 de este video para DLNA."
        val set = sendDlnaAction(
            controlUrl,
            "SetAVTransportURI",
            "<CurrentURI>${escapeXml(url)}</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>"
        )
        if (!set || !sendDlnaSimpleAction(controlUrl, "Play")) return "La TV rechazó el video por DLNA."
        if (positionSeconds > 0) {
            // Converts seconds to H:MM:SS, e.g. 3725 gives 1:02:05. A failed Seek is ignored, and
            // the video plays from the start.
            val target = "%d:%02d:%02d".format(positionSeconds / 3600, positionSeconds / 60 % 60, positionSeconds % 60)
            sendDlnaAction(controlUrl, "Seek", "<Unit>REL_TIME</Unit><Target>$target</Target>")
        }
        return null
    }

    /**
     * Play carries Speed 1; any other action is sent with no extra arguments.
     */
    internal fun sendDlnaSimpleAction(controlUrl: String, action: String): Boolean =
        sendDlnaAction(controlUrl, action, if (action == "Play") "<Speed>1</Speed>" else "")

    /**
     * Wraps the action in a SOAP envelope for instance 0 and names it in the quoted SOAPACTION
     * header. The result is true only for a 2xx response, and an exception gives false.
     */
    private fun sendDlnaAction(controlUrl: String, action: String, args: String): Boolean {
        val envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" +
            "<u:$action xmlns:u=\"$AV_TRANSPORT_URN\"><InstanceID>0</InstanceID>$args</u:$action>" +
            "</s:Body></s:Envelope>"
        val req = Request.Builder()
            .url(controlUrl)
            .header("SOAPACTION", "\"$AV_TRANSPORT_URN#$action\"")
            .post(envelope.toRequestBody("text/xml; charset=\"utf-8\"".toMediaType()))
            .build()
        return runCatching { httpClient.newCall(req).execute().use { it.isSuccessful } }.getOrDefault(false)
    }

    /**
     * Builds the SSAP register message with a PROMPT pairing type and the permissions listed in
     * the manifest. The client-key field is present only when a non-blank key is passed.
     */
    internal fun buildLgRegisterJson(clientKey: String?): String {
        val manifest = JsonObject().apply {
            addProperty("manifestVersion", 1)
            addProperty("appId", "com.garvivo.app")
            add("permissions", Gson().toJsonTree(LG_PERMISSIONS))
        }
        val payload = JsonObject().apply {
            addProperty("forcePairing", false)
            addProperty("pairingType", "PROMPT")
            if (!clientKey.isNullOrBlank()) addProperty("client-key", clientKey)
            add("manifest", manifest)
        }
        return JsonObject().apply {
            addProperty("type", "register")
            addProperty("id", "reg_0")
            add("payload", payload)
        }.toString()
    }

    /** Sends one SSAP request to an LG TV with its saved key; true when the TV answers it. */
    internal fun sendLgSimpleSsapCommand(tvIp: String, uri: String): Boolean {
        val sent = AtomicBoolean(false)
        val latch = CountDownLatch(1)
        // A missing key is passed on as an empty string.
        val savedKey = prefs.getString("lg_key_$tvIp", null).orEmpty()
        val socket = webSocketClient.newWebSocket(
            Request.Builder().url("ws://$tvIp:$lgPort/").build(),
            LgSsapWebSocketListener(this, savedKey, uri, sent, latch)
        )
        // Waits up to 8 s for the listener, then cancels. The result is whatever the listener
        // wrote to the flag.
        if (!latch.await(SSAP_COMMAND_TIMEOUT_S, TimeUnit.SECONDS)) socket.cancel()
        return sent.get()
    }

    /**
     * Does nothing with no connected TV or while an earlier control is still pending. The pending
     * flag is cleared in finally, even when the control throws.
     */
    fun sendRemotePlayPause() {
        val tv = _state.value.connectedTv ?: return
        if (_state.value.isCastingControlPending) return
        _state.update { it.copy(isCastingControlPending = true) }
        scope.launch {
            try {
                if (tv.isGoogleCast) {
                    castContext?.sessionManager?.currentCastSession?.remoteMediaClient?.togglePlayback()
                } else {
                    // Receives the current playing state so the task can choose between play and
                    // pause.
                    RemotePlayPauseTask(tv, this@SmartTvCastManager, _state.value.isRemotePlaying).run()
                }
            } finally {
                _state.update { it.copy(isCastingControlPending = false) }
            }
        }
    }

    fun stopCasting() {
        val tv = _state.value.connectedTv
        // true asks the Cast framework to also stop the receiver app. The call is posted because
        // the session manager is used from the main thread.
        if (tv?.isGoogleCast == true) mainHandler.post { castContext?.sessionManager?.endCurrentSession(true) }
        pendingGoogleCastVideo = null
        pendingGoogleCastCallback = null
        // The state clears at once; the TV-side stop, which also closes the web cast, finishes in
        // the background.
        _state.update {
            it.copy(
                connectedTv = null,
                activeCastVideo = null,
                isRemotePlaying = false,
                isWebCastActive = false,
                webCastUrl = null,
                statusMessage = if (tv != null) "Transmisión detenida en ${tv.name}" else it.statusMessage
            )
        }
        scope.launch { StopCastingTask(tv, this@SmartTvCastManager, keepWebCast = false).run() }
    }

    // ---------------------------------------------------------------- Google Cast

    /** Stages the current video so that a route chosen in the system Cast dialog plays it. */
    fun prepareCurrentVideoForNativeCastSelection(video: VideoItem?, positionSeconds: Int, onCastStartedOnPhone: () -> Unit) {
        // With no device staged, whichever route the user picks in the system dialog receives the
        // video.
        pendingGoogleCastDevice = null
        pendingGoogleCastVideo = video
        pendingGoogleCastPosSec = positionSeconds
        pendingGoogleCastCallback = onCastStartedOnPhone
    }

    private fun selectGoogleCastRoute(device: SmartTvDevice) {
        // The route is looked up by its stored id at the moment of selection, so a TV that has
        // left the network gets a message instead.
        mainHandler.post {
            val router = MediaRouter.getInstance(appContext)
            val route = router.routes.firstOrNull { it.id == device.castRouteId }
            if (route == null) {
                _state.update { it.copy(statusMessage = "${device.name} ya no está disponible en la red.") }
            } else {
                router.selectRoute(route)
            }
        }
    }

    internal suspend fun loadVideoOnGoogleCastSession(
        session: CastSession,
        tv: SmartTvDevice,
        video: VideoItem,
        positionSeconds: Int,
        callback: (() -> Unit)?
    ) {
        // Without a remote media client the method returns quietly, without touching progress or
        // status.
        val client = session.remoteMediaClient ?: return
        _state.update { it.copy(isPreparingYouTube = true, prepareProgress = 0f) }
        // The receiver plays the filtered DASH manifest from the local server; without a local
        // address it gets the progressive MP4.
        val localIp = getLocalWifiIp()
        // The DASH URL carries the video id, so the local server can serve the manifest even if
        // servedVideo has since changed. Asking for the server's port starts it if needed.
        val (url, type) = if (localIp != null) {
            "http://$localIp:${ensureLocalHttpServer()}/manifest.mpd?v=${video.id}" to "application/dash+xml"
        } else {
            (resolveProgressiveMp4Fallback(video.id) ?: "") to "video/mp4"
        }
        _state.update { it.copy(isPreparingYouTube = false, prepareProgress = null) }
        // A missing MP4 URL ends up here as a blank URL and stops the load with a message.
        if (url.isBlank()) {
            _state.update { it.copy(statusMessage = "No se pudo preparar el video para Google Cast.") }
            return
        }
        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE).apply {
            putString(MediaMetadata.KEY_TITLE, video.title)
            putString(MediaMetadata.KEY_SUBTITLE, video.author)
        }
        val info = MediaInfo.Builder(url)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(type)
            .setMetadata(metadata)
            .build()
        val request = MediaLoadRequestData.Builder()
            .setMediaInfo(info)
            .setAutoplay(true)
            .setCurrentTime(positionSeconds * 1000L)
            .build()
        // load is issued on the main thread, and its result callback reports success or failure.
        withContext(Dispatchers.Main) {
            client.load(request).setResultCallback(
                GoogleCastMediaResultCallback(
                    this@SmartTvCastManager,
                    onSuccess = callback,
                    onError = {
                        _state.update { it.copy(statusMessage = "${tv.name} no pudo reproducir el video.") }
                    },
                    device = tv,
                    video = video
                )
            )
        }
    }

    // ---------------------------------------------------------------- YouTube lounge (TV code)

    fun pairWithTvCode(code: String, video: VideoItem?, positionSeconds: Int, onCastStartedOnPhone: () -> Unit) {
        // Paired TVs are saved as "yt_<screenId>", replacing any earlier entry with the same id. A
        // failed lookup or an exception gives the bad-code message.
        _state.update { it.copy(isPairingCodeLoading = true, statusMessage = "Vinculando con tu TV...") }
        scope.launch {
            val tv = runCatching { fetchScreenForCode(code) }.getOrNull()
            if (tv == null) {
                _state.update {
                    it.copy(
                        isPairingCodeLoading = false,
                        statusMessage = "Código de TV incorrecto o vencido. Revisa el código que muestra YouTube en tu TV."
                    )
                }
                return@launch
            }
            savePairedTvs(pairedTvs().filterNot { it.id == tv.id } + tv)
            rebuildDiscoveredTvList()
            _state.update { it.copy(isPairingCodeLoading = false) }
            // With a video it casts right away; without one it only marks the TV as connected.
            if (video != null) castVideo(tv, video, positionSeconds, onCastStartedOnPhone) else connectDevice(tv)
        }
    }

    /**
     * Posts the code and reads screenId, name and loungeToken from the "screen" object. A missing
     * screen or screenId gives null. Exceptions reach pairWithTvCode, which treats them as a bad
     * code.
     */
    private fun fetchScreenForCode(code: String): SmartTvDevice? {
        val req = Request.Builder()
            .url("$loungeOrigin/api/lounge/pairing/get_screen")
            .post(FormBody.Builder().add("pairing_code", code).build())
            .build()
        return httpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@use null
            val screen = JsonParser.parseString(resp.body?.string().orEmpty()).asJsonObject
                .getAsJsonObject("screen") ?: return@use null
            val screenId = screen.get("screenId")?.asString ?: return@use null
            SmartTvDevice(
                id = "yt_$screenId",
                name = screen.get("name")?.asString ?: "YouTube en la TV",
                loungeScreenId = screenId,
                loungeToken = screen.get("loungeToken")?.asString,
                isPairedCodeTv = true
            )
        }
    }

    /**
     * Picks the entry whose screenId matches. Any HTTP, parse or network failure gives null, and
     * castViaLounge then uses the token stored at pairing.
     */
    internal fun refreshLoungeToken(screenId: String): String? = runCatching {
        val req = Request.Builder()
            .url("$loungeOrigin/api/lounge/pairing/get_lounge_token_batch")
            .post(FormBody.Builder().add("screen_ids", screenId).build())
            .build()
        httpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@use null
            JsonParser.parseString(resp.body?.string().orEmpty()).asJsonObject
                .getAsJsonArray("screens")
                ?.map { it.asJsonObject }
                ?.firstOrNull { it.get("screenId")?.asString == screenId }
                ?.get("loungeToken")?.asString
        }
    }.getOrNull()

    /** Opens (or reuses) a lounge bind session for the screen; true when it has a session id. */
    internal fun ensureLoungeSession(token: String, screenId: String): Boolean {
        // An existing session is reused only for the same screen and token; otherwise a new bind
        // replaces it.
        loungeSession?.let { if (it.screenId == screenId && it.token == token) return true }
        val url = "$loungeOrigin/api/lounge/bc/bind?device=REMOTE_CONTROL&id=$loungeDeviceId" +
            "&name=GarviVo&app=garvivo&loungeIdToken=$token&VER=8&v=2&RID=0&CVER=1"
        val text = runCatching {
            httpClient.newCall(
                Request.Builder().url(url).post(FormBody.Builder().add("count", "0").build()).build()
            ).execute().use { if (it.isSuccessful) it.body?.string() else null }
        }.getOrNull() ?: return false
        // The session id follows "c" in the bind response: a body containing ["c","ABC123", …]
        // gives ABC123. A missing "S" value leaves gsessionid empty.
        val sid = Regex("\"c\"\\s*,\\s*\"([^\"]+)\"").find(text)?.groupValues?.get(1) ?: return false
        val gsession = Regex("\"S\"\\s*,\\s*\"([^\"]+)\"").find(text)?.groupValues?.get(1).orEmpty()
        loungeSession = LoungeSession(screenId, token, sid, gsession)
        return true
    }

    internal fun sendLoungeCommand(token: String, body: FormBody): Boolean {
        // Fails without sending when there is no session for this token. The first command after a
        // bind sends RID=2 and AID=0, the next RID=3 and AID=1.
        val session = loungeSession?.takeIf { it.token == token } ?: return false
        val url = "$loungeOrigin/api/lounge/bc/bind?device=REMOTE_CONTROL&id=$loungeDeviceId" +
            "&name=GarviVo&app=garvivo&loungeIdToken=$token&VER=8&v=2&CVER=1" +
            "&RID=${session.rid.incrementAndGet()}&SID=${session.sid}&gsessionid=${session.gsessionId}" +
            "&AID=${session.ofs.getAndIncrement()}"
        val ok = runCatching {
            httpClient.newCall(Request.Builder().url(url).post(body).build()).execute().use { it.isSuccessful }
        }.getOrDefault(false)
        // A refused command usually means the session expired: the next one binds again.
        if (!ok) loungeSession = null
        return ok
    }

    // ---------------------------------------------------------------- web cast

    fun toggleWebCast(video: VideoItem?) {
        // Turning the cast off stops the server and clears the web-cast fields. servedVideo is
        // left as it was.
        if (_state.value.isWebCastActive) {
            stopLocalHttpServer()
            _state.update { it.copy(isWebCastActive = false, webCastUrl = null, statusMessage = "Transmisión web detenida") }
            return
        }
        if (video == null) {
            _state.update { it.copy(statusMessage = "Reproduce un video para transmitirlo por web.") }
            return
        }
        // Going on needs both a video and a local IPv4 address. The served video is set before the
        // server starts so the first page request already shows it.
        scope.launch {
            val localIp = getLocalWifiIp()
            if (localIp == null) {
                _state.update { it.copy(statusMessage = "Conéctate a una red Wi-Fi para transmitir por web.") }
                return@launch
            }
            servedVideo = video
            val port = ensureLocalHttpServer()
            ToggleWebCastTask(this@SmartTvCastManager, video).run()
            _state.update { it.copy(isWebCastActive = true, webCastUrl = "http://$localIp:$port") }
        }
    }

    /**
     * Only while a web cast is on: the next page load shows the new video.
     */
    fun syncWebCastVideoIfActive(video: VideoItem) {
        if (!_state.value.isWebCastActive) return
        servedVideo = video
        scope.launch { ToggleWebCastTask(this@SmartTvCastManager, video).run() }
    }

    /** The phone's IPv4 address on the local network (setting garvivo.tv.localIp overrides it). */
    internal fun getLocalWifiIp(): String? {
        // Returns the first site-local IPv4 address (10/8, 172.16/12 or 192.168/16) on an
        // interface that is up and not loopback. It gives null when there is none or enumeration
        // fails.
        System.getProperty("garvivo.tv.localIp")?.let { return it }
        return runCatching {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
                ?.hostAddress
        }.getOrNull()
    }

    /** Starts the local web-cast server once and returns its port. */
    @Synchronized
    internal fun ensureLocalHttpServer(): Int {
        // Synchronized so that a web cast and a Google Cast load never bind the port twice. An
        // open server is reused, and a port that is already taken throws to the caller.
        httpServer?.takeIf { !it.isClosed }?.let { return it.localPort }
        val server = ServerSocket(webCastPort)
        httpServer = server
        // The accept loop runs on scope; closing the socket in stopLocalHttpServer is how it ends.
        scope.launch { acceptHttpClients(server, this@SmartTvCastManager) }
        return server.localPort
    }

    @Synchronized
    internal fun stopLocalHttpServer() {
        runCatching { httpServer?.close() }
        httpServer = null
    }

    /** Answers one request: the page of the served video at /, its filtered DASH manifest at /manifest.mpd. */
    internal suspend fun handleHttpClient(client: Socket) = withContext(Dispatchers.IO) {
        client.use { socket ->
            socket.soTimeout = 10_000
            val reader = socket.getInputStream().bufferedReader()
            // Only the request target is used; the header lines are read and discarded up to the
            // blank line, and any body is ignored.
            val target = reader.readLine()?.split(' ')?.getOrNull(1) ?: return@use
            while (!reader.readLine().isNullOrEmpty()) Unit
            val path = target.substringBefore('?')
            val video = servedVideo
            var status = "404 Not Found"
            var type = "text/plain; charset=utf-8"
            var body = "No encontrado"
            if ((path == "/" || path == "/index.html") && video != null) {
                status = "200 OK"
                type = "text/html; charset=utf-8"
                body = buildWebCastPage(video)
            } else if (path == "/manifest.mpd") {
                // The manifest's video comes from the v query value, otherwise from the served
                // video. A failed fetch leaves the 404.
                val id = Regex("[?&]v=([^&]+)").find(target)?.groupValues?.get(1) ?: video?.id
                val manifest = id?.let { fetchDashManifest(it) }
                if (manifest != null) {
                    status = "200 OK"
                    type = "application/dash+xml"
                    body = filterDashManifest(manifest)
                }
            }
            // Content-Length counts the UTF-8 bytes, not the characters, so accented text such as
            // "¿" counts as 2. The CORS header lets a page from any origin fetch the manifest.
            val bytes = body.toByteArray()
            val out = socket.getOutputStream()
            out.write(
                ("HTTP/1.1 $status\r\nContent-Type: $type\r\nContent-Length: ${bytes.size}\r\n" +
                    "Access-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n").toByteArray()
            )
            out.write(bytes)
            out.flush()
        }
    }

    /**
     * The cached MP4 source, if there is one, is listed before the DASH manifest, so the browser
     * tries it first. Title, poster URL and author are escaped.
     */
    private fun buildWebCastPage(video: VideoItem): String {
        val mp4 = progressiveMp4Urls[video.id]
        val mp4Source = mp4?.let { "<source src=\"${escapeXml(it)}\" type=\"video/mp4\">" }.orEmpty()
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${escapeXml(video.title)}</title>" +
            "<style>body{margin:0;background:#000;color:#fff;font-family:sans-serif}" +
            "video{width:100vw;height:90vh;background:#000}h1{font-size:20px;margin:8px}</style></head><body>" +
            "<video controls autoplay poster=\"${escapeXml(video.thumbnailUrl)}\">$mp4Source" +
            "<source src=\"/manifest.mpd?v=${video.id}\" type=\"application/dash+xml\"></video>" +
            "<h1>${escapeXml(video.title)}</h1><p style=\"margin:8px\">${escapeXml(video.author)}</p></body></html>"
    }

    /**
     * Null on any HTTP, network or read failure; the server then answers 404.
     */
    private fun fetchDashManifest(videoId: String): String? = runCatching {
        val req = Request.Builder().url("${RetrofitClient.invidiousOrigin}/api/manifest/dash/id/$videoId").build()
        httpClient.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
    }.getOrNull()

    /** Keeps what a TV receiver plays: MP4 over WebM, no AV1, no drc-only audio, 360p to 720p video. */
    private fun filterDashManifest(xml: String): String {
        // The three flags are measured over the whole manifest before any set is changed, so each
        // AdaptationSet's treatment can depend on what the others offer.
        val filter = DashManifestFilter(
            hasMp4Video = xml.contains("mimeType=\"video/mp4\""),
            hasMp4Audio = xml.contains("mimeType=\"audio/mp4\""),
            hasStandardAudio = STANDARD_AUDIO_REGEX.containsMatchIn(xml),
            repAv1Regex = REP_AV1_REGEX,
            repRangeRegex = REP_OUTSIDE_RANGE_REGEX,
            repLowOnlyRegex = REP_ABOVE_720_REGEX
        )
        // Each AdaptationSet match is replaced by the filter's output for that set.
        return ADAPTATION_SET_REGEX.replace(xml, filter)
    }

    /** The best progressive (audio and video) MP4 of a video on the Invidious instance, cached. */
    internal suspend fun resolveProgressiveMp4Fallback(videoId: String): String? {
        // On a cache miss, the video's formatStreams are fetched, the video/mp4 entries kept, and
        // the one with the highest resolution number taken ("720p" gives 720, missing gives 0). A
        // relative URL is prefixed with the origin.
        progressiveMp4Urls[videoId]?.let { return it }
        val origin = RetrofitClient.invidiousOrigin
        val url = withContext(Dispatchers.IO) {
            runCatching {
                val req = Request.Builder().url("$origin/api/v1/videos/$videoId?fields=formatStreams").build()
                httpClient.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use null
                    JsonParser.parseString(resp.body?.string().orEmpty()).asJsonObject
                        .getAsJsonArray("formatStreams")
                        ?.map { it.asJsonObject }
                        ?.filter { it.get("type")?.asString?.startsWith("video/mp4") == true }
                        ?.maxByOrNull { it.get("resolution")?.asString?.filter(Char::isDigit)?.toIntOrNull() ?: 0 }
                        ?.get("url")?.asString
                        ?.let { if (it.startsWith("/")) origin + it else it }
                }
            }.getOrNull()
        }
        // Failures are not cached, so a later call tries again.
        if (url != null) progressiveMp4Urls[videoId] = url
        return url
    }

    /**
     * "&" is replaced first so the entities added afterwards are not escaped twice: "<a & b>"
     * becomes "&lt;a &amp; b&gt;".
     */
    private fun escapeXml(text: String) = text.replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;")

    private companion object {
        const val PAIRED_TVS_KEY = "paired_code_tvs"
        const val LG_PROBE_NAME = "LG webOS TV"
        const val AV_TRANSPORT_URN = "urn:schemas-upnp-org:service:AVTransport:1"
        // Longer than the MX: 2 asked for in each M-SEARCH, so late replies still arrive inside
        // the window.
        const val SSDP_WINDOW_MS = 3_000L
        const val PROBE_TIMEOUT_MS = 350
        const val SUBNET_PARALLELISM = 32
        // Long enough for the user to accept the pairing prompt on the TV; a plain command gets 8
        // s.
        const val LG_PROMPT_TIMEOUT_S = 45L
        const val SSAP_COMMAND_TIMEOUT_S = 8L
        val SSDP_SEARCH_TARGETS = listOf(
            "urn:dial-multiscreen-org:service:dial:1",
            "urn:schemas-upnp-org:device:MediaRenderer:1",
            "urn:lge-com:service:webos-second-screen:1"
        )
        val LG_PERMISSIONS = listOf("LAUNCH", "LAUNCH_WEBAPP", "APP_TO_APP", "CONTROL_AUDIO", "CONTROL_INPUT_MEDIA_PLAYBACK")
        // The TypeToken keeps the element type, so Gson reads back a list of SmartTvDevice rather
        // than raw maps.
        val PAIRED_LIST_TYPE = object : TypeToken<List<SmartTvDevice>>() {}.type
        val LOCATION_REGEX = Regex("(?im)^location:\\s*(\\S+)")
        // The tempered dot stops the match at the first </service>, so the controlURL read from it
        // belongs to the AVTransport service and not to a neighbouring service.
        val AV_TRANSPORT_SERVICE_REGEX = Regex("<service>(?:(?!</service>).)*?AVTransport(?:(?!</service>).)*?</service>", RegexOption.DOT_MATCHES_ALL)
        // Captures the attributes and the content of each AdaptationSet; the lazy content match
        // stops at the nearest closing tag.
        val ADAPTATION_SET_REGEX = Regex("<AdaptationSet([^>]*)>(.*?)</AdaptationSet>", RegexOption.DOT_MATCHES_ALL)
        val STANDARD_AUDIO_REGEX = Regex("<Representation\\b[^>]*id=\"(?:139|140)\"")
        // Matches a whole Representation, self-closing or with a body, whose codecs value starts
        // with av01.
        val REP_AV1_REGEX = Regex("<Representation\\b[^>]*codecs=\"av01[^\"]*\"[^>]*?(?:/>|>.*?</Representation>)", RegexOption.DOT_MATCHES_ALL)
        // Matches any Representation whose opening tag has no height of 360, 480 or 720, including
        // one with no height at all.
        val REP_OUTSIDE_RANGE_REGEX = Regex("<Representation\\b(?![^>]*height=\"(?:360|480|720)\")[^>]*?(?:/>|>.*?</Representation>)", RegexOption.DOT_MATCHES_ALL)
        // Matches heights from 800 to 999 or with four or more digits: 1080 matches, 720 does not.
        val REP_ABOVE_720_REGEX = Regex("<Representation\\b[^>]*height=\"(?:[89]\\d\\d|\\d{4,})\"[^>]*?(?:/>|>.*?</Representation>)", RegexOption.DOT_MATCHES_ALL)
    }
}
