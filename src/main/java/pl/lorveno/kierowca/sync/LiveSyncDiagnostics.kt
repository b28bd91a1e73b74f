/*
 * Snapshot of the live sync connection's state and flags, reconnect attempts, socket id, last
 * message and disconnect details.
 */
package pl.lorveno.kierowca.sync

data class LiveSyncDiagnostics(
    val state: LiveSyncConnectionState,
    val desiredActive: Boolean,
    val networkAvailable: Boolean,
    val foregroundActive: Boolean,
    val configured: Boolean,
    val socketId: String?,
    val reconnectAttempt: Int,
    val messageVersion: Long,
    val lastMessageAtEpochMillis: Long?,
    val lastDisconnectReason: String?,
)
