@file:JvmName("TokenStoreKt")

package pl.lorveno.kierowca.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * DataStore sesji kierowcy: token sesji i stałe ID tego telefonu.
 */
internal val Context.driverDataStore by preferencesDataStore(name = "driver_session")
