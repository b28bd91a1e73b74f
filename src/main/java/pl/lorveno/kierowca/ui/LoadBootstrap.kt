/*
 * Loads bootstrap data for an optional date through the sync repository.
 */
package pl.lorveno.kierowca.ui

import pl.lorveno.kierowca.data.model.BootstrapResponse
import pl.lorveno.kierowca.data.sync.CachedValue

internal suspend fun DriverViewModel.loadBootstrap(date: String?): CachedValue<BootstrapResponse> =
    syncRepository.bootstrap(date)
