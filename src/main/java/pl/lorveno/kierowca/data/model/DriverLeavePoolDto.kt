/*
 * Holds one leave pool's yearly quantities in a single unit; every count defaults to zero, except
 * confirmedQuantity, which stays null unless given.
 */
package pl.lorveno.kierowca.data.model

data class DriverLeavePoolDto(
    val id: Int,
    val poolCode: String,
    val year: Int,
    val unit: String,
    val calculatedQuantity: Int = 0,
    val confirmedQuantity: Int? = null,
    val availableQuantity: Int = 0,
    val reservedQuantity: Int = 0,
    val usedQuantity: Int = 0,
    val grantedQuantity: Int = 0,
    val overdue: Boolean = false,
    val status: String,
)
