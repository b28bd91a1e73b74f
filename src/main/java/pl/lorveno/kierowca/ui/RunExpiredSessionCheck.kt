/*
 * Exposes the view model's expired-session handling as an internal suspending extension.
 */
package pl.lorveno.kierowca.ui

internal suspend fun DriverViewModel.runExpiredSessionCheck() = handleExpiredSession()
