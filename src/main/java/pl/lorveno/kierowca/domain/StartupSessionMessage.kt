/*
 * A heading and a detail line shown while the startup session check runs.
 */
package pl.lorveno.kierowca.domain

data class StartupSessionMessage(
    val title: String,
    val detail: String,
)
