/*
 * Process-wide volatile flags; the websocket owns hints only while both are true.
 */
package pl.lorveno.kierowca.sync

object DriverRuntimeSyncState {
  @Volatile
  var foreground: Boolean = false

  @Volatile
  var realtimeConnected: Boolean = false

  fun websocketOwnsForegroundHints(): Boolean = foreground && realtimeConnected
}
