/*
 * Separates single-photo from multiple-photo camera mode for a route stage.
 */
package pl.lorveno.kierowca.ui

enum class RouteStageCameraMode {
    Single,
    Multiple
}
