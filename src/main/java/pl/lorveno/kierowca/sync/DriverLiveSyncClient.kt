/*
 * Keeps one realtime websocket open while start has supplied a usable config, the app is in the
 * foreground and the network is up, and passes parsed sync hints to onHint. The lock guards all
 * mutable connection fields. Listener callbacks and coroutines on scope come back in through
 * handleMessage, handleDisconnect and scheduleReconnect, and these ignore events from a socket
 * that has been replaced. A connection moves from Connecting to Subscribing when the server sends
 * a socket id, then to Connected once the driver channel subscription succeeds; at that point
 * heartbeats and a stale-message watchdog start. Drops schedule reconnects with growing delays,
 * and authentication errors stop the client.
 */
package pl.lorveno.kierowca.sync

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import pl.lorveno.kierowca.data.ApiErrorKind
import pl.lorveno.kierowca.data.ApiErrorMapper
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.data.model.RealtimeConfigDto
import pl.lorveno.kierowca.diagnostics.AppDiagnostics

internal fun websocketOrigin(url: String): String {
  val normalized = url
    .replaceFirst("wss://", "https://")
    .replaceFirst("ws://", "http://")
  val uri = URI(normalized)
  val defaultPort =
    when (uri.scheme) {
      "https" -> uri.port == 443
      "http" -> uri.port == 80
      else -> false
    }
  val portPart = if (uri.port > 0 && !defaultPort) ":${uri.port}" else ""
  return "${uri.scheme}://${uri.host}$portPart"
}

/**
 * reconnectDelaysMs must be non-empty because scheduleReconnect falls back to its last entry.
 * staleTimeoutMs is how long a Connected socket may go without any message before it is dropped.
 */
class DriverLiveSyncClient(
    private val gateway: DriverLiveSyncGateway,
    private val onConnected: () -> Unit,
    private val onHint: (DriverSyncHint) -> Unit,
    private val onAuthenticationFailed: () -> Unit = {},
    private val webSocketFactory: LiveWebSocketFactory = OkHttpLiveWebSocketFactory(defaultOkHttpClient()),
    private val gson: Gson = Gson(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val reconnectDelaysMs: List<Long> = DEFAULT_RECONNECT_DELAYS_MS,
    private val staleTimeoutMs: Long = STALE_TIMEOUT_MS
) {
    // Wires the repository through DriverRepositoryLiveSyncGateway and the OkHttp client into the
    // socket factory; scope, delays and stale timeout keep their defaults.
    constructor(
        repository: DriverRepository,
        onConnected: () -> Unit,
        onHint: (DriverSyncHint) -> Unit,
        onAuthenticationFailed: () -> Unit = {},
        client: OkHttpClient = defaultOkHttpClient(),
        gson: Gson = Gson()
    ) : this(
        gateway = DriverRepositoryLiveSyncGateway(repository),
        onConnected = onConnected,
        onHint = onHint,
        onAuthenticationFailed = onAuthenticationFailed,
        webSocketFactory = OkHttpLiveWebSocketFactory(client),
        gson = gson
    )

    // Every var below is read and written only inside synchronized(lock), because OkHttp listener
    // threads and scope coroutines touch them concurrently.
    private val lock = Any()
    // state mirrors the published flow but is read under lock so decisions never wait on flow
    // delivery; updateState writes both.
    private var state: LiveSyncConnectionState = LiveSyncConnectionState.Stopped
    private val _connectionState = MutableStateFlow(LiveSyncConnectionState.Stopped)
    val connectionState: StateFlow<LiveSyncConnectionState> = _connectionState.asStateFlow()

    // start sets desiredActive, and stop or an authentication failure clears it; a connection is
    // attempted only when it, foregroundActive and networkAvailable are all true.
    private var desiredActive = false
    private var networkAvailable = true
    private var foregroundActive = true

    // Index into reconnectDelaysMs for the next scheduled reconnect; it is reset by a successful
    // subscription, by returning network or foreground, and by stop.
    private var reconnectAttempt = 0
    private var driverId: String? = null
    private var realtimeConfig: RealtimeConfigDto? = null
    private var socketId: String? = null
    private var webSocket: WebSocket? = null
    private var reconnectJob: Job? = null
    private var heartbeatJob: Job? = null
    private var staleWatchdogJob: Job? = null
    // Incremented for each message on the current socket; the stale watchdog compares it with the
    // value it captured when armed.
    private var messageVersion = 0L
    private var lastMessageAtEpochMillis: Long? = null
    private var lastDisconnectReason: String? = null

    // Taken under lock so all fields in the snapshot come from the same moment.
    fun diagnostics(): LiveSyncDiagnostics = synchronized(lock) {
        LiveSyncDiagnostics(
            state = state,
            desiredActive = desiredActive,
            networkAvailable = networkAvailable,
            foregroundActive = foregroundActive,
            configured = realtimeConfig != null,
            socketId = socketId,
            reconnectAttempt = reconnectAttempt,
            messageVersion = messageVersion,
            lastMessageAtEpochMillis = lastMessageAtEpochMillis,
            lastDisconnectReason = lastDisconnectReason
        )
    }

    // Called only while lock is held.
    private fun updateState(next: LiveSyncConnectionState) {
        state = next
        _connectionState.value = next
    }

    // An unusable config returns early and leaves any earlier driver, config and connection as
    // they were.
    fun start(driverId: String, config: RealtimeConfigDto?) {
        if (!isConfigUsable(config)) return
        synchronized(lock) {
            realtimeConfig = config
            this.driverId = driverId
            desiredActive = true
        }
        ensureConnected()
    }

    // Calling it repeatedly has no effect while a connection is being made or is already up.
    fun ensureConnected() {
        val shouldConnect = synchronized(lock) {
            desiredActive &&
                foregroundActive &&
                networkAvailable &&
                state !in setOf(
                    LiveSyncConnectionState.Connecting,
                    LiveSyncConnectionState.Subscribing,
                    LiveSyncConnectionState.Connected
                )
        }
        if (shouldConnect) connectNow()
    }

    // Losing the network cancels any pending reconnect and closes the socket, parking in
    // WaitingForNetwork if the client should still run. Regaining it reconnects with fresh
    // backoff, but only from that waiting state.
    fun onNetworkAvailable(available: Boolean) {
        val shouldConnect = synchronized(lock) {
            networkAvailable = available
            if (!available) {
                reconnectJob?.cancel()
                reconnectJob = null
                closeSocketLocked("network_lost")
                updateState(
                    if (desiredActive) LiveSyncConnectionState.WaitingForNetwork
                    else LiveSyncConnectionState.Stopped
                )
                false
            } else desiredActive && state == LiveSyncConnectionState.WaitingForNetwork
        }
        if (shouldConnect) connectNow(resetAttempt = true)
    }

    // Going to the background always ends in Stopped but keeps desiredActive, so returning to the
    // foreground reconnects with reset backoff if the network is up.
    fun setForeground(active: Boolean) {
        val shouldConnect = synchronized(lock) {
            foregroundActive = active
            if (!active) {
                reconnectJob?.cancel()
                reconnectJob = null
                closeSocketLocked("app_background")
                updateState(LiveSyncConnectionState.Stopped)
                false
            } else desiredActive && networkAvailable
        }
        if (shouldConnect) connectNow(resetAttempt = true)
    }

    // Clears the driver and config, so a later start must supply them again; the disconnected
    // status is reported after the lock is released.
    fun stop() {
        synchronized(lock) {
            desiredActive = false
            reconnectJob?.cancel()
            reconnectJob = null
            closeSocketLocked("client_stop")
            driverId = null
            realtimeConfig = null
            socketId = null
            reconnectAttempt = 0
            updateState(LiveSyncConnectionState.Stopped)
        }
        reportRealtimeStatus("disconnected", "client_stop")
    }

    // Cancelling the scope also ends heartbeat, watchdog, reconnect and status-report coroutines,
    // and later launches on it do not run.
    fun close() {
        stop()
        scope.cancel()
    }

    // Every precondition is rechecked under lock because this can run from a delayed reconnect
    // after the state has changed. A return inside synchronized leaves connectNow itself, so a
    // failed check aborts before the state becomes Connecting.
    private fun connectNow(resetAttempt: Boolean = false) {
        val (url, origin) = synchronized(lock) {
            val config = realtimeConfig ?: return
            if (driverId == null) return
            if (!desiredActive || !foregroundActive || !networkAvailable || !isConfigUsable(config)) return
            if (
                state == LiveSyncConnectionState.Connecting ||
                state == LiveSyncConnectionState.Subscribing ||
                state == LiveSyncConnectionState.Connected
            ) return
            if (resetAttempt) reconnectAttempt = 0
            reconnectJob?.cancel()
            reconnectJob = null
            socketId = null
            updateState(LiveSyncConnectionState.Connecting)
            val key = config.reverbAppKey.orEmpty()
            val base = config.reverbWsBaseUrl.orEmpty().trimEnd('/')
            "$base/$key?protocol=7&client=android&version=1.0&flash=false" to config.reverbOrigin
        }
        // The socket is created outside the lock and stored as the current socket once created.
        val socket = webSocketFactory.newWebSocket(
            url = url,
            origin = origin,
            listener = object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    handleMessage(webSocket, text)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    // A blank close reason is reported as "closed".
                    handleDisconnect("disconnected", reason.ifBlank { "closed" }, webSocket)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    AppDiagnostics.log("realtime_error: ${t.message ?: response?.message ?: "unknown"}")
                    handleDisconnect("error", t.message ?: response?.message ?: "failure", webSocket)
                }
            }
        )
        synchronized(lock) { webSocket = socket }
    }

    // Only messages from the current socket bump messageVersion and the last-message time. Text
    // that is not a JSON object, or that has no event name, is dropped.
    private fun handleMessage(socket: WebSocket, text: String) {
        val isCurrentSocket = synchronized(lock) {
            if (webSocket !== socket) {
                false
            } else {
                messageVersion += 1L
                lastMessageAtEpochMillis = System.currentTimeMillis()
                true
            }
        }
        if (!isCurrentSocket) return

        val root = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
        val event = root.string("event") ?: return
        when (event) {
            "pusher:connection_established" -> {
                // dataObject accepts data either as a nested object or as a JSON-encoded string.
                val data = root.dataObject() ?: return
                val id = data.string("socket_id") ?: return
                synchronized(lock) {
                    socketId = id
                    updateState(LiveSyncConnectionState.Subscribing)
                }
                subscribe(socket, id)
            }
            "pusher_internal:subscription_succeeded" -> {
                val channel = root.string("channel")
                // Only the driver's own channel completes the connection; a success event for the
                // second channel subscribed in subscribe changes nothing here.
                val expected = synchronized(lock) { driverId }?.let { "private-driver-mobile.$it" }
                if (expected != null && channel == expected) {
                    synchronized(lock) {
                        // With the counter reset here, the next drop starts again at the first
                        // delay.
                        reconnectAttempt = 0
                        updateState(LiveSyncConnectionState.Connected)
                    }
                    reportRealtimeStatus("connected")
                    startHeartbeat()
                    startStaleWatchdog()
                    onConnected()
                }
            }
            "pusher:ping" -> {
                // Answers the protocol ping with a pong and counts the ping as activity for the
                // watchdog.
                socket.send("""{"event":"pusher:pong","data":{}}""")
                restartStaleWatchdogIfConnected()
            }
            "DriverMobileSyncHint" -> {
                restartStaleWatchdogIfConnected()
                parseHint(root.dataObject())?.let(onHint)
            }
            else -> restartStaleWatchdogIfConnected()
        }
    }

    // Fetches a gateway auth signature for each channel in order, then sends its subscribe frame.
    // If the socket is replaced meanwhile, the loop stops quietly. Any failure, including send
    // returning false, is logged. An auth-kind error stops the client, and any other error closes
    // the socket and goes through handleDisconnect, which can schedule a reconnect.
    private fun subscribe(socket: WebSocket, socketId: String) {
        val currentDriverId = synchronized(lock) { driverId } ?: return
        val channels = listOf(
            "private-driver-mobile.$currentDriverId",
            "private-driver-mobile.0"
        )
        scope.launch {
            try {
                channels.forEach { channel ->
                    val auth = gateway.broadcastAuth(socketId, channel).auth
                    if (!isCurrentSocket(socket)) return@launch
                    val message = mapOf(
                        "event" to "pusher:subscribe",
                        "data" to mapOf("channel" to channel, "auth" to auth)
                    )
                    check(socket.send(gson.toJson(message))) { "WebSocket send returned false" }
                }
            } catch (error: Throwable) {
                AppDiagnostics.log("realtime_subscription_error: ${error.message ?: error.javaClass.simpleName}")
                if (ApiErrorMapper.map(error).kind == ApiErrorKind.Auth) {
                    handleAuthenticationFailure(socket)
                } else {
                    socket.close(1000, "subscription_failed")
                    handleDisconnect("error", "subscription_failed", socket)
                }
            }
        }
    }

    // A null socket skips the current-socket check; a replaced socket's report is ignored
    // entirely. The resulting state is Stopped if the client is not wanted, WaitingForNetwork if
    // offline, and otherwise Disconnected with a reconnect, which scheduleReconnect still declines
    // while backgrounded.
    private fun handleDisconnect(status: String, reason: String?, socket: WebSocket? = null) {
        val shouldReconnect = synchronized(lock) {
            if (socket != null && webSocket !== socket) return
            stopHeartbeatLocked()
            stopStaleWatchdogLocked()
            webSocket = null
            socketId = null
            lastDisconnectReason = reason
            when {
                !desiredActive -> {
                    updateState(LiveSyncConnectionState.Stopped)
                    false
                }
                !networkAvailable -> {
                    updateState(LiveSyncConnectionState.WaitingForNetwork)
                    false
                }
                else -> {
                    updateState(LiveSyncConnectionState.Disconnected)
                    true
                }
            }
        }
        reportRealtimeStatus(status, reason)
        if (shouldReconnect) scheduleReconnect()
    }

    // Takes the delay for the current attempt and advances the counter; attempts past the end of
    // the list reuse the last entry. With the defaults, successive drops wait 1, 2, 5 and 10 s,
    // then 30 s each time. A reconnect that is already pending is not duplicated.
    private fun scheduleReconnect() {
        val reconnectDelayMs = synchronized(lock) {
            if (!desiredActive || !foregroundActive || !networkAvailable || state == LiveSyncConnectionState.Stopped) {
                return
            }
            if (reconnectJob?.isActive == true) return
            val index = reconnectAttempt
            val selected = if (index in reconnectDelaysMs.indices) reconnectDelaysMs[index] else reconnectDelaysMs.last()
            reconnectAttempt += 1
            selected
        }
        reconnectJob = scope.launch {
            delay(reconnectDelayMs)
            // connectNow checks network, foreground and stop again after the delay.
            connectNow()
        }
    }

    // Reports "connected" at once and then every HEARTBEAT_INTERVAL_MS until the job is cancelled
    // by a disconnect, close or stop.
    private fun startHeartbeat() {
        synchronized(lock) {
            heartbeatJob?.cancel()
            heartbeatJob = scope.launch {
                while (true) {
                    reportRealtimeStatus("connected")
                    delay(HEARTBEAT_INTERVAL_MS)
                }
            }
        }
    }

    // Arms a one-shot timer that captures messageVersion. If the client is still Connected after
    // staleTimeoutMs and no message has arrived, the timer closes that socket with code 1001 and
    // records the drop. Each incoming message rearms the timer, so a socket that hears from the
    // server within the timeout stays open.
    private fun startStaleWatchdog() {
        synchronized(lock) {
            stopStaleWatchdogLocked()
            val observedMessageVersion = messageVersion
            staleWatchdogJob = scope.launch {
                delay(staleTimeoutMs)
                val staleSocket = synchronized(lock) {
                    if (state == LiveSyncConnectionState.Connected && messageVersion == observedMessageVersion) {
                        webSocket
                    } else null
                }
                if (staleSocket != null) {
                    staleSocket.close(1001, "stale_connection")
                    handleDisconnect("error", "stale_connection", staleSocket)
                    // Tries to reconnect right away instead of waiting for the backoff; when
                    // connectNow proceeds, it cancels any pending reconnect job.
                    ensureConnected()
                }
            }
        }
    }

    private fun restartStaleWatchdogIfConnected() {
        if (synchronized(lock) { state == LiveSyncConnectionState.Connected }) {
            startStaleWatchdog()
        }
    }

    private fun isCurrentSocket(socket: WebSocket): Boolean = synchronized(lock) { webSocket === socket }

    // Caller must hold lock. Because webSocket is cleared before the close callback arrives,
    // handleDisconnect treats that callback as coming from a replaced socket, so deliberate closes
    // do not schedule reconnects.
    private fun closeSocketLocked(reason: String) {
        stopHeartbeatLocked()
        stopStaleWatchdogLocked()
        webSocket?.close(1000, reason)
        webSocket = null
        socketId = null
    }

    private fun stopHeartbeatLocked() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    private fun stopStaleWatchdogLocked() {
        staleWatchdogJob?.cancel()
        staleWatchdogJob = null
    }

    // Runs as a separate coroutine; failures are dropped, except auth-kind errors, which stop the
    // client.
    private fun reportRealtimeStatus(status: String, error: String? = null) {
        scope.launch {
            runCatching { gateway.storeRealtimeStatus(status, socketId, error) }
                .onFailure { error ->
                    if (ApiErrorMapper.map(error).kind == ApiErrorKind.Auth) {
                        handleAuthenticationFailure()
                    }
                }
        }
    }

    // Clears desiredActive so nothing reconnects until start runs again. onAuthenticationFailed
    // fires only when the client goes from active to inactive, so repeated failures notify once.
    private fun handleAuthenticationFailure(socket: WebSocket? = null) {
        val shouldNotify = synchronized(lock) {
            if (socket != null && webSocket !== socket) return
            val wasDesiredActive = desiredActive
            desiredActive = false
            reconnectJob?.cancel()
            reconnectJob = null
            closeSocketLocked("authentication_failed")
            updateState(LiveSyncConnectionState.Stopped)
            wasDesiredActive
        }
        if (shouldNotify) onAuthenticationFailed()
    }

    // Requires the enabled flag to be exactly true and both the app key and the base URL to be
    // non-blank.
    private fun isConfigUsable(config: RealtimeConfigDto?): Boolean {
        return config?.reverbEnabled == true &&
            !config.reverbAppKey.isNullOrBlank() &&
            !config.reverbWsBaseUrl.isNullOrBlank()
    }

    // Accepts only data whose type is driver_sync_hint; scope, checksum and version are required,
    // and date and routeId may be absent. Version may be a numeric string or a JSON number, so
    // "42" and 42 both yield 42L.
    private fun parseHint(data: JsonObject?): DriverSyncHint? {
        if (data?.string("type") != "driver_sync_hint") return null
        return DriverSyncHint(
            scope = data.string("scope") ?: return null,
            date = data.string("date"),
            routeId = data.string("routeId"),
            version = data.string("version")?.toLongOrNull() ?: data.get("version")?.asLong ?: return null,
            checksum = data.string("checksum") ?: return null
        )
    }

    // A data string that does not parse as a JSON object yields null.
    private fun JsonObject.dataObject(): JsonObject? {
        val element = get("data") ?: return null
        return if (element.isJsonObject) element.asJsonObject
        else runCatching { JsonParser.parseString(element.asString).asJsonObject }.getOrNull()
    }

    // A JSON null counts as absent.
    private fun JsonObject.string(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString

    private companion object {
        /**
         * Heartbeats every 10 s; 30 s without any message marks a Connected socket as stale.
         */
        const val HEARTBEAT_INTERVAL_MS = 10_000L
        const val STALE_TIMEOUT_MS = 30_000L
        val DEFAULT_RECONNECT_DELAYS_MS = listOf(1000L, 2000L, 5000L, 10000L, 30000L)

        /**
         * OkHttp sends websocket ping frames every 15 s and fails the socket if the peer does not
         * answer, which reaches onFailure.
         */
        fun defaultOkHttpClient(): OkHttpClient = OkHttpClient.Builder()
            .pingInterval(15, TimeUnit.SECONDS)
            .build()
    }
}
