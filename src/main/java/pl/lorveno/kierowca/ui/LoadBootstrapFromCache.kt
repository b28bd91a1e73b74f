/*
 * Requests cached bootstrap data for an optional date; the result can be null.
 */
package pl.lorveno.kierowca.ui

import pl.lorveno.kierowca.data.model.BootstrapResponse
import pl.lorveno.kierowca.data.sync.CachedValue

internal suspend fun DriverViewModel.loadBootstrapFromCache(date: String?): CachedValue<BootstrapResponse>? =
    syncRepository.bootstrapFromCache(date)
