/*
 * Enumerates three server connection states: Unknown, Reachable and Degraded, in declaration
 * order.
 */
package pl.lorveno.kierowca.ui

enum class ServerConnectionState {
    Unknown,
    Reachable,
    Degraded,
}
