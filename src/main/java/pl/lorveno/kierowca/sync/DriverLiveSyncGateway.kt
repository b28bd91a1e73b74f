/*
 * Abstracts the two server calls the live sync client makes: channel authorization and realtime
 * status reporting.
 */
package pl.lorveno.kierowca.sync

import pl.lorveno.kierowca.data.model.BroadcastAuthResponse

interface DriverLiveSyncGateway {
  suspend fun broadcastAuth(socketId: String, channelName: String): BroadcastAuthResponse

  suspend fun storeRealtimeStatus(status: String, socketId: String?, error: String?)
}
