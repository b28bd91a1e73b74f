/*
 * Adapts DriverRepository to DriverLiveSyncGateway by passing both calls through with the same
 * arguments. The live sync client can therefore take another gateway while the app's secondary
 * constructor uses the repository.
 */
package pl.lorveno.kierowca.sync

import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.data.model.BroadcastAuthResponse

class DriverRepositoryLiveSyncGateway(
  private val repository: DriverRepository,
) : DriverLiveSyncGateway {
  override suspend fun broadcastAuth(socketId: String, channelName: String): BroadcastAuthResponse =
    repository.broadcastAuth(socketId = socketId, channelName = channelName)

  override suspend fun storeRealtimeStatus(status: String, socketId: String?, error: String?) {
    repository.storeRealtimeStatus(status = status, socketId = socketId, error = error)
  }
}
