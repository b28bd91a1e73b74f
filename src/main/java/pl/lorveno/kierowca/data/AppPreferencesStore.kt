/*
 * Keeps three driver-app settings (theme mode, route progress notification and route location) in
 * a Preferences DataStore. Each setting is read as a Flow mapped from every preferences snapshot,
 * with a fallback when its key was never written. Each setting is written by a suspend edit that
 * changes only its own key.
 */
package pl.lorveno.kierowca.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import pl.lorveno.kierowca.ui.theme.AppThemeMode

/**
 * The delegate keeps one DataStore per process for this file name, so every store built from a
 * Context shares it.
 */
private val Context.driverAppPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "driver_app_preferences"
)

class AppPreferencesStore(
    private val dataStore: DataStore<Preferences>
) {
    // Callers can pass any DataStore to the primary constructor instead.
    constructor(context: Context) : this(context.driverAppPreferencesDataStore)

    private val themeModeKey = stringPreferencesKey("theme_mode")
    private val routeProgressNotificationEnabledKey = booleanPreferencesKey("route_progress_notification_enabled")
    private val routeLocationEnabledKey = booleanPreferencesKey("route_location_enabled")

    // An unset key hands null to fromStoredValue, which chooses the mode.
    val themeMode: Flow<AppThemeMode> = dataStore.data.map { preferences ->
        AppThemeMode.fromStoredValue(preferences[themeModeKey])
    }

    // Notifications count as on until first written.
    val routeProgressNotificationEnabled: Flow<Boolean> = dataStore.data.map { preferences ->
        preferences[routeProgressNotificationEnabledKey] ?: true
    }

    // Location stays off until explicitly enabled.
    val routeLocationEnabled: Flow<Boolean> = dataStore.data.map { preferences ->
        preferences[routeLocationEnabledKey] ?: false
    }

    suspend fun setThemeMode(themeMode: AppThemeMode) {
        // The edit commits atomically, then the flows above emit the new value.
        dataStore.edit { preferences ->
            preferences[themeModeKey] = themeMode.storedValue
        }
    }

    suspend fun setRouteProgressNotificationEnabled(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[routeProgressNotificationEnabledKey] = enabled
        }
    }

    suspend fun setRouteLocationEnabled(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[routeLocationEnabledKey] = enabled
        }
    }
}
