/*
 * Connection phases of DriverLiveSyncClient, published through its connectionState flow.
 */
package pl.lorveno.kierowca.sync

enum class LiveSyncConnectionState {
  Stopped,
  WaitingForNetwork,
  Disconnected,
  Connecting,
  Subscribing,
  Connected,
}
