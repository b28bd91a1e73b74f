/*
 * Tells which of three cases a route location permission request is made for.
 */
package pl.lorveno.kierowca.ui

enum class RouteLocationPermissionPurpose {
    StartRequiredRoute,
    EnableOptionalTracking,
    RestoreRequiredTracking
}
