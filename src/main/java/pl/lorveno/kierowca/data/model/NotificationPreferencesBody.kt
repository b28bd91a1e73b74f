/*
 * Carries a single required flag saying whether new routes should notify.
 */
package pl.lorveno.kierowca.data.model

data class NotificationPreferencesBody(
    val notifyNewRoutes: Boolean,
)
