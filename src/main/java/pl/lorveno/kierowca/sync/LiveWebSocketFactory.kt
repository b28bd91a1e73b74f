/*
 * Lets callers supply how live-sync WebSockets are opened, including an optional origin.
 */
package pl.lorveno.kierowca.sync

import okhttp3.WebSocket
import okhttp3.WebSocketListener

interface LiveWebSocketFactory {
    fun newWebSocket(url: String, origin: String?, listener: WebSocketListener): WebSocket
}
