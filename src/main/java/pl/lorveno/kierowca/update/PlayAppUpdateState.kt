/*
 * Immutable snapshot of in-app update status, defaulting to nothing available.
 */
package pl.lorveno.kierowca.update

data class PlayAppUpdateState(
    val updateAvailable: Boolean = false,
    val availableVersionCode: Int? = null,
    val downloaded: Boolean = false,
    val checking: Boolean = false,
)
