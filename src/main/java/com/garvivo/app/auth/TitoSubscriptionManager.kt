/*
 * Manages a per-app subscription login. It keeps the session as JSON in private preferences,
 * exposes the current state and a busy flag as StateFlows, and checks the session against a remote
 * service. On construction, bootstrap reads the saved session, applies the local check from
 * TitoAuthProtocol, then calls verifyNow, which posts to the verify endpoint on the IO dispatcher
 * and publishes the result on the main thread. A successful login or verify starts a heartbeat
 * coroutine that repeats the local check and the remote verify every minute. Any non-authenticated
 * result stops the heartbeat and calls onAccessRevoked, while unknown server replies leave the
 * state unchanged.
 */
package com.garvivo.app.auth

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.google.gson.Gson
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class TitoSubscriptionManager(
    context: Context,
    private val appId: String,
    private val onAccessRevoked: () -> Unit = {}
) {
    private val appContext = context.applicationContext
    // The file name includes appId, so each appId keeps its own saved session.
    private val prefs = appContext.getSharedPreferences("tito_auth_${appId}_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()
    // State writes made after withContext(Dispatchers.IO) return to the main thread, and
    // SupervisorJob keeps one failed child from cancelling the others.
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(7, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    // Checking never survives construction, because bootstrap in init sets a state synchronously
    // on every path.
    private val _authState = MutableStateFlow<TitoAuthState>(TitoAuthState.Checking)
    val authState: StateFlow<TitoAuthState> = _authState.asStateFlow()

    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy.asStateFlow()

    // Holds at most one heartbeat, because startHeartbeat cancels the previous job before
    // launching a new one.
    private var heartbeatJob: Job? = null

    val serverUrl: String
        get() = System.getProperty("garvivo.subscriptions", "https://subscriptions.example")

    init {
        // Removes any stored "server_url" entry each time an instance is created.
        prefs.edit().remove("server_url").apply()
        // Runs after every property initializer above, so scope, httpClient and the flows exist
        // before bootstrap launches work.
        bootstrap()
    }

    // Returns a session only while the state is Authenticated, so a revoked or denied state gives
    // null even if a session is still stored.
    fun currentSession(): TitoClientSession? = (_authState.value as? TitoAuthState.Authenticated)?.session

    private fun loadSession(): TitoClientSession? {
        val raw = prefs.getString("session_json", null) ?: return null
        // Corrupt or incompatible JSON yields null, which every caller treats the same as having
        // no stored session.
        return runCatching { gson.fromJson(raw, TitoClientSession::class.java) }.getOrNull()
    }

    // A null session removes the stored entry; apply writes to disk asynchronously.
    private fun saveSession(session: TitoClientSession?) {
        if (session == null) {
            prefs.edit().remove("session_json").apply()
        } else {
            prefs.edit().putString("session_json", gson.toJson(session)).apply()
        }
    }

    private fun bootstrap() {
        val saved = loadSession()
        if (saved == null) {
            _authState.value = TitoAuthState.LoginRequired()
            return
        }

        val localState = TitoAuthProtocol.evaluateLocalSession(saved, appId)
        if (localState != null) {
            _authState.value = localState
            // A non-null local result counts as revocation and no heartbeat starts, but the
            // verifyNow call below can still restore Authenticated if the server accepts.
            onAccessRevoked()
        } else {
            _authState.value = TitoAuthState.Authenticated(saved)
            startHeartbeat()
        }

        verifyNow()
    }

    // Blank input is rejected without any network call; only the username is trimmed, and the
    // password is sent exactly as typed.
    fun login(username: String, password: String) {
        val cleanUsername = username.trim()
        if (cleanUsername.isBlank() || password.isBlank()) {
            _authState.value = TitoAuthState.LoginRequired("Ingresa tu usuario y contraseña.")
            return
        }

        scope.launch {
            // isBusy stays true for the whole request, and the result is published on the main
            // thread.
            _isBusy.value = true
            val result = withContext(Dispatchers.IO) {
                performLoginRequest(cleanUsername, password)
            }
            _isBusy.value = false
            _authState.value = result

            // Every non-authenticated outcome stops the heartbeat and notifies onAccessRevoked.
            if (result is TitoAuthState.Authenticated) {
                startHeartbeat()
            } else {
                stopHeartbeat()
                onAccessRevoked()
            }
        }
    }

    // Reads from preferences rather than authState, so it still works after a revocation while a
    // session is stored. A local revocation is published at once, yet the request still runs, and
    // a null result leaves that local state in place.
    fun verifyNow() {
        val saved = loadSession()
        if (saved == null) {
            _authState.value = TitoAuthState.LoginRequired()
            return
        }

        val localState = TitoAuthProtocol.evaluateLocalSession(saved, appId)
        if (localState != null) {
            _authState.value = localState
            onAccessRevoked()
        }

        scope.launch {
            _isBusy.value = true
            val result = withContext(Dispatchers.IO) { performVerifyRequest(saved) }
            _isBusy.value = false
            if (result != null) {
                _authState.value = result
                if (result is TitoAuthState.Authenticated) {
                    startHeartbeat()
                } else {
                    stopHeartbeat()
                    onAccessRevoked()
                }
            }
        }
    }

    // Skipping the call when nothing is stored keeps an existing LoginRequired message from being
    // replaced by the plain one that verifyNow would set.
    fun onAppResumed() {
        if (loadSession() != null) {
            verifyNow()
        }
    }

    fun logout() {
        // The heartbeat is stopped before the session is cleared, so no later tick runs against
        // it.
        stopHeartbeat()
        saveSession(null)
        onAccessRevoked()
        _authState.value = TitoAuthState.LoginRequired()
    }

    // Capitalises the first letter of the manufacturer and prefixes it unless the model already
    // starts with it. For example, "samsung" and "SM-G991B" give "Samsung SM-G991B", while
    // "Xiaomi" and "Xiaomi 13" give "Xiaomi 13". An empty manufacturer always matches, so only the
    // model is used.
    private fun getDeviceName(): String {
        var manufacturer = Build.MANUFACTURER ?: ""
        if (manufacturer.isNotEmpty()) {
            manufacturer = manufacturer.substring(0, 1).uppercase() + manufacturer.substring(1)
        }
        val model = Build.MODEL ?: ""
        val deviceName = if (!model.startsWith(manufacturer, ignoreCase = true)) {
            "$manufacturer $model"
        } else {
            model
        }
        return deviceName.trim().ifBlank { "Dispositivo Android" }
    }

    // The id lives in a preferences file that is not keyed by appId, so every instance shares it,
    // and once stored it is reused.
    private fun getOrCreateDeviceId(): String {
        val deviceMappings = appContext.getSharedPreferences("tito_device_shared_prefs", Context.MODE_PRIVATE)
        var id = deviceMappings.getString("unique_device_id", null)

        if (id.isNullOrBlank()) {
            val androidId: String? = runCatching {
                Settings.Secure.getString(
                    appContext.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
            }.getOrNull()

            // A missing or blank ANDROID_ID, or one equal to the fixed string compared here, is
            // replaced by a random UUID.
            id = if (androidId.isNullOrBlank() || androidId == "9774d56d682e549c") {
                UUID.randomUUID().toString()
            } else {
                androidId
            }

            // commit writes synchronously, so the id is on disk before the request that sends it;
            // callers run on the IO dispatcher.
            deviceMappings.edit().putString("unique_device_id", id).commit()
        }
        return id
    }

    // Any exception becomes LoginRequired with a connection message. A 2xx reply with an
    // unparsable payload asks the user to retry, and other statuses go to parseDeniedPayload.
    private fun performLoginRequest(username: String, password: String): TitoAuthState {
        return try {
            val deviceId = getOrCreateDeviceId()
            val deviceName = getDeviceName()
            val body = gson.toJson(
                mapOf(
                    "username" to username,
                    "password" to password,
                    "appId" to appId,
                    "deviceId" to deviceId,
                    "deviceName" to deviceName
                )
            )
            val request = Request.Builder()
                .url("$serverUrl/api/app/login")
                .header("X-Device-Id", deviceId)
                .header("X-Device-Name", deviceName)
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            httpClient.newCall(request).execute().use { response ->
                val json = response.body?.string().orEmpty()
                if (response.isSuccessful) {
                    val session = TitoAuthProtocol.parseSuccessPayload(json)
                    if (session != null) {
                        saveSession(session)
                        TitoAuthState.Authenticated(session)
                    } else {
                        TitoAuthState.LoginRequired("Respuesta inválida del servicio. Intenta nuevamente.")
                    }
                } else {
                    TitoAuthProtocol.parseDeniedPayload(json, fallbackUser = username)
                }
            }
        } catch (_: Exception) {
            TitoAuthState.LoginRequired("No se pudo verificar tu cuenta. Revisa tu conexión a internet o contacta a tu asesor.")
        }
    }

    // Null means no decision, either a 2xx reply with an unparsable body or any status other than
    // 401 or 403, and callers then keep the current state.
    private fun performVerifyRequest(saved: TitoClientSession): TitoAuthState? {
        return try {
            val deviceId = getOrCreateDeviceId()
            val deviceName = getDeviceName()
            val body = gson.toJson(
                mapOf(
                    "appId" to appId,
                    "deviceId" to deviceId,
                    "deviceName" to deviceName
                )
            )
            val request = Request.Builder()
                .url("$serverUrl/api/app/verify")
                .header("Authorization", "Bearer ${saved.token}")
                .header("X-Device-Id", deviceId)
                .header("X-Device-Name", deviceName)
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            httpClient.newCall(request).execute().use { response ->
                val json = response.body?.string().orEmpty()
                when {
                    response.isSuccessful -> {
                        // The saved token is passed along, so the parsed session is built with it
                        // available.
                        val session = TitoAuthProtocol.parseSuccessPayload(json, saved.token)
                        if (session != null) {
                            saveSession(session)
                            TitoAuthState.Authenticated(session)
                        } else {
                            null
                        }
                    }

                    response.code == 401 || response.code == 403 -> {
                        val denied = TitoAuthProtocol.parseDeniedPayload(
                            rawJson = json,
                            fallbackName = saved.fullName,
                            fallbackUser = saved.username
                        )
                        // Only 401 deletes the stored session; on 403 it is kept, so later
                        // verifies still send its token.
                        if (response.code == 401) {
                            saveSession(null)
                        }
                        denied
                    }

                    else -> null
                }
            }
        } catch (_: Exception) {
            // On network failure the result is the local check, whose null also keeps the current
            // state, so offline use continues while that check passes.
            TitoAuthProtocol.evaluateLocalSession(saved, appId)
        }
    }

    // The first check comes a full minute after start, and restarting cancels the previous loop so
    // repeated successes never stack loops.
    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (isActive) {
                delay(60_000)
                // Ends the loop once the session is gone, for example after logout or a 401 reply.
                val saved = loadSession() ?: return@launch
                val localState = TitoAuthProtocol.evaluateLocalSession(saved, appId)
                if (localState != null) {
                    _authState.value = localState
                    onAccessRevoked()
                    return@launch
                }

                val verifyResult = withContext(Dispatchers.IO) { performVerifyRequest(saved) }
                when {
                    // A null result leaves the state alone and keeps looping, while an
                    // Authenticated result replaces the state with the refreshed session.
                    verifyResult == null -> Unit
                    verifyResult is TitoAuthState.Authenticated -> _authState.value = verifyResult
                    else -> {
                        _authState.value = verifyResult
                        onAccessRevoked()
                        return@launch
                    }
                }
            }
        }
    }

    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }
}
