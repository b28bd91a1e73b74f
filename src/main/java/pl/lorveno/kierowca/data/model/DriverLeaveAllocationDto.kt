/*
 * Leave allocation record; poolId and sourceYear default to null when omitted.
 */
package pl.lorveno.kierowca.data.model

data class DriverLeaveAllocationDto(
    val id: Int,
    val date: String?,
    val quantity: Int,
    val status: String,
    val poolId: Int? = null,
    val sourceYear: Int? = null
)
