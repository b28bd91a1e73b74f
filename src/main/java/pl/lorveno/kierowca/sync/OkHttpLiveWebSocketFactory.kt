/*
 * Opens OkHttp WebSockets, sending the given non-blank origin as the `Origin` header.
 */
package pl.lorveno.kierowca.sync

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class OkHttpLiveWebSocketFactory(private val client: OkHttpClient) : LiveWebSocketFactory {

    override fun newWebSocket(
      url: String,
      origin: String?,
      listener: WebSocketListener,
    ): WebSocket {
        val requestBuilder = Request.Builder()
            .url(url)
            .header("Origin", origin?.takeIf(String::isNotBlank) ?: websocketOrigin(url))
        return client.newWebSocket(requestBuilder.build(), listener)
    }
}
