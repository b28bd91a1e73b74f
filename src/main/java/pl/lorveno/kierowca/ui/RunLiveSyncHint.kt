/*
 * Passes a live sync hint to the view model's hint handler unchanged.
 */
package pl.lorveno.kierowca.ui

import pl.lorveno.kierowca.sync.DriverSyncHint

internal suspend fun DriverViewModel.runLiveSyncHint(value: DriverSyncHint) = handleSyncHint(value)
