/*
 * Holds a sync callout's text, whether it marks a conflict, and whether correction is allowed.
 */
package pl.lorveno.kierowca.ui

data class RouteSyncCalloutUi(
    val text: String,
    val isConflict: Boolean,
    val canCorrect: Boolean
)
