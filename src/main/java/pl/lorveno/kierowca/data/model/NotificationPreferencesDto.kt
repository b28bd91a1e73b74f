/*
 * Holds the new-route notification flag, which defaults to false when not supplied.
 */
package pl.lorveno.kierowca.data.model

data class NotificationPreferencesDto(
    val notifyNewRoutes: Boolean = false,
)
