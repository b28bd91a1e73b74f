/*
 * Exposes the view model's remote sync state check as an internal suspending extension.
 */
package pl.lorveno.kierowca.ui

internal suspend fun DriverViewModel.runRemoteSyncCheck() = checkRemoteSyncState()
