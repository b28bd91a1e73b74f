/*
 * Sync hint parsed from a realtime message; asScope converts it to SyncScopeDto, leaving
 * computedAt empty.
 */
package pl.lorveno.kierowca.sync

import pl.lorveno.kierowca.data.model.SyncScopeDto

data class DriverSyncHint(
  val scope: String,
  val date: String?,
  val routeId: String?,
  val version: Long,
  val checksum: String,
) {
  fun asScope(): SyncScopeDto =
    SyncScopeDto(
      scope = scope,
      date = date,
      routeId = routeId,
      version = version,
      checksum = checksum,
      computedAt = "",
    )
}
