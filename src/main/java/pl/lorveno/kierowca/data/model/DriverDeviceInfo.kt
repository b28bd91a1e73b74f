/*
 * Holds identifiers and software and hardware details for one device; only deviceId and sdkInt are
 * non-nullable.
 */
package pl.lorveno.kierowca.data.model

data class DriverDeviceInfo(
    val deviceId: String,
    val androidId: String?,
    val brand: String?,
    val manufacturer: String?,
    val model: String?,
    val device: String?,
    val product: String?,
    val androidVersion: String?,
    val sdkInt: Int,
    val appVersion: String?,
    val serialNumber: String?
)
