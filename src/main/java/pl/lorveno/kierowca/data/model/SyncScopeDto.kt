/*
 * Carries one sync scope's version and checksum, optionally narrowed by date or route.
 */
package pl.lorveno.kierowca.data.model

data class SyncScopeDto(
    val scope: String,
    val date: String? = null,
    val routeId: String? = null,
    val version: Long,
    val checksum: String,
    val computedAt: String
)
