/*
 * Pairs a driver with the last sync time, kept as a string.
 */
package pl.lorveno.kierowca.data.model

data class DriverSessionDto(
    val driver: DriverDto,
    val lastSyncAt: String,
)
