/*
 * Leave request settings, disabled by default, with one default type and five default usage pool
 * codes.
 */
package pl.lorveno.kierowca.data.model

data class LeaveRequestsConfigDto(
    val enabled: Boolean = false,
    val types: List<String> = listOf("URLOP"),
    val usagePoolCodes: List<String> = listOf(
        "ANNUAL",
        "ANNUAL_DISABILITY",
        "FORCE_MAJEURE",
        "CHILD_CARE_14",
        "CARE_LEAVE",
    ),
)
