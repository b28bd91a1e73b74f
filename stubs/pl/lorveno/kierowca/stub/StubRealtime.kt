// Stand-in for the company's backend, not the real server: its realtime channel, a WebSocket that
// speaks the part of the Pusher protocol the app's DriverLiveSyncClient uses.
package pl.lorveno.kierowca.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.FilterInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ServerSocketFactory
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import pl.lorveno.kierowca.data.model.RealtimeConfigDto

/**
 * MockWebServer gives no handle on a server-side WebSocket's TCP connection (its cancel() needs a
 * client call), so the accepted sockets note which thread reads them: MockWebServer serves each
 * connection on one thread, and the listener's onOpen runs on it.
 */
internal class SocketTracker : ServerSocketFactory() {
    private val byThread = ConcurrentHashMap<Thread, Socket>()

    fun current(): Socket? = byThread[Thread.currentThread()]

    override fun createServerSocket(): ServerSocket = object : ServerSocket() {
        override fun accept(): Socket = TrackedSocket().also(::implAccept)
    }

    override fun createServerSocket(port: Int) = throw UnsupportedOperationException()
    override fun createServerSocket(port: Int, backlog: Int) = throw UnsupportedOperationException()
    override fun createServerSocket(port: Int, backlog: Int, address: InetAddress) = throw UnsupportedOperationException()

    private inner class TrackedSocket : Socket() {
        private val input: InputStream by lazy {
            object : FilterInputStream(super.getInputStream()) {
                override fun read(b: ByteArray, off: Int, len: Int): Int {
                    byThread[Thread.currentThread()] = this@TrackedSocket
                    return super.read(b, off, len)
                }
            }
        }

        override fun getInputStream(): InputStream = input
    }
}

internal class StubRealtime(private val seed: SeedRealtime, private val baseUrl: () -> String) {
    private class Connection(val socket: WebSocket, val socketId: String, val tcp: Socket?) {
        val channels = CopyOnWriteArraySet<String>()
    }

    val sockets = SocketTracker()

    private val random = SecureRandom()
    private val connections = ConcurrentHashMap<WebSocket, Connection>()

    // The client counts a connection as stale after 30 s without a frame, so the server pings
    // first, as the protocol's server side does; the client answers with pusher:pong.
    private val pinger = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-realtime-ping").apply { isDaemon = true } }
        .apply {
            scheduleAtFixedRate({ connections.keys.forEach { it.send(frame("pusher:ping", null, emptyMap<String, Any>())) } },
                seed.pingSeconds, seed.pingSeconds, TimeUnit.SECONDS)
        }

    fun config(): RealtimeConfigDto {
        val http = baseUrl().trimEnd('/')
        return RealtimeConfigDto(seed.enabled, seed.appKey, http.replaceFirst("http://", "ws://") + "/app", http)
    }

    /** `/app/{appKey}`: the WebSocket, for this app's key only. */
    fun upgrade(appKey: String): MockResponse =
        if (appKey == seed.appKey) MockResponse().withWebSocketUpgrade(listener) else throw ApiFailure(404, "UNKNOWN_APP_KEY", "Nieznany klucz aplikacji.")

    /** Pusher-style channel auth: "key:hex(HMAC-SHA256(secret, socketId:channel))". */
    fun sign(socketId: String, channel: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(seed.appSecret.toByteArray(), "HmacSHA256")) }
        return "${seed.appKey}:" + mac.doFinal("$socketId:$channel".toByteArray()).hex()
    }

    fun push(channel: String, event: String, data: Any) =
        connections.values.filter { channel in it.channels }.forEach { it.socket.send(frame(event, channel, data)) }

    fun subscriptions(): List<String> = connections.values.flatMap { it.channels }

    /** Cuts every connection without a closing handshake, as a lost network or a server restart would. */
    fun dropAll() {
        connections.values.forEach { it.tcp?.close() }
        connections.clear()
    }

    fun close() {
        pinger.shutdownNow()
        dropAll()
    }

    /** The protocol carries each frame's data as a JSON string inside the JSON envelope. */
    private fun frame(event: String, channel: String?, data: Any): String =
        gson.toJson(mapOf("event" to event, "channel" to channel, "data" to gson.toJson(data)))

    private fun subscribe(connection: Connection, data: JsonObject?) {
        val channel = data?.get("channel")?.takeIf { it.isJsonPrimitive }?.asString
        val auth = data?.get("auth")?.takeIf { it.isJsonPrimitive }?.asString
        if (channel == null || !channel.startsWith("private-") || auth != sign(connection.socketId, channel)) {
            connection.socket.send(frame("pusher:error", null, mapOf("code" to 4009, "message" to "Odmowa subskrypcji kanału $channel: nieprawidłowy podpis.")))
            return
        }
        connection.channels += channel
        connection.socket.send(frame("pusher_internal:subscription_succeeded", channel, emptyMap<String, Any>()))
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            val id = "${random.nextInt(1_000_000_000)}.${random.nextInt(1_000_000_000)}"
            connections[webSocket] = Connection(webSocket, id, sockets.current())
            webSocket.send(frame("pusher:connection_established", null, mapOf("socket_id" to id, "activity_timeout" to seed.pingSeconds)))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val connection = connections[webSocket] ?: return
            val root = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
            // Clients send data as an object; a JSON string is accepted too.
            val data = root.get("data")?.let { if (it.isJsonPrimitive) runCatching { JsonParser.parseString(it.asString) }.getOrNull() else it }
                ?.takeIf { it.isJsonObject }?.asJsonObject
            when (root.get("event")?.takeIf { it.isJsonPrimitive }?.asString) {
                "pusher:ping" -> webSocket.send(frame("pusher:pong", null, emptyMap<String, Any>()))
                "pusher:subscribe" -> subscribe(connection, data)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            connections.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            connections.remove(webSocket)
        }
    }
}
