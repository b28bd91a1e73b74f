/*
 * Holds app update metadata; every field is optional except the minimum supported version code.
 */
package pl.lorveno.kierowca.data.model

data class AppUpdateDto(
    val latestVersionCode: Int? = null,
    val latestVersionName: String? = null,
    val minimumSupportedVersionCode: Int = 0,
    val playStoreUrl: String? = null,
    val track: String? = null,
    val checkedAt: String? = null,
)
