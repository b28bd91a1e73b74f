package pl.lorveno.kierowca.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.util.UUID

/**
 * Trzyma token sesji oraz stałe, unikalne ID urządzenia — generowane przy pierwszym
 * użyciu i zapisywane w DataStore.
 */
class TokenStore(private val context: Context) {
    private val tokenKey = stringPreferencesKey("access_token")
    private val deviceIdKey = stringPreferencesKey("device_id")

    suspend fun save(token: String) {
        context.driverDataStore.edit { it[tokenKey] = token }
    }

    /**
     * Null when no token has been saved.
     */
    suspend fun read(): String? = context.driverDataStore.data.map { it[tokenKey] }.first()

    suspend fun deviceId(): String {
        val current = context.driverDataStore.data.map { it[deviceIdKey] }.first()
        // A blank stored ID counts as missing, so a fresh UUID is generated and saved instead.
        if (!current.isNullOrBlank()) return current
        var stored = ""
        // Checked again inside the edit, which DataStore runs one at a time, so two first calls
        // keep the same ID.
        context.driverDataStore.edit { prefs ->
            stored = prefs[deviceIdKey]?.takeUnless { it.isBlank() }
                ?: UUID.randomUUID().toString().also { prefs[deviceIdKey] = it }
        }
        return stored
    }

    suspend fun clear() {
        // Only the token is removed; the device ID stays, so the phone keeps its ID after clear().
        context.driverDataStore.edit { it.remove(tokenKey) }
    }
}

/**
 * DataStore sesji kierowcy: token sesji i stałe ID tego telefonu.
 */
internal val Context.driverDataStore by preferencesDataStore(name = "driver_session")
