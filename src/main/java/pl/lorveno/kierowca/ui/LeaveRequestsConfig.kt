/*
 * Leave feature settings from the server: off by default, with "URLOP" as the only type.
 */
package pl.lorveno.kierowca.ui

data class LeaveRequestsConfig(
    val enabled: Boolean = false,
    val types: List<String> = listOf("URLOP"),
)
