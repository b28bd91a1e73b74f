/*
 * Wraps the list of sync scopes, empty by default.
 */
package pl.lorveno.kierowca.data.model

data class SyncStateResponse(
    val scopes: List<SyncScopeDto> = emptyList()
)
