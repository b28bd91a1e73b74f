/*
 * Pairs a socket id with a channel name; both field names stay snake_case.
 */
package pl.lorveno.kierowca.data.model

data class BroadcastAuthBody(
    val socket_id: String,
    val channel_name: String,
)
