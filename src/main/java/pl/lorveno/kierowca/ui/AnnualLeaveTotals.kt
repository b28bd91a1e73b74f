package pl.lorveno.kierowca.ui

/**
 * Sums of the active annual leave pools kept in minutes; carryover is what is left from earlier
 * years.
 */
data class AnnualLeaveTotals(
    val availableMinutes: Int,
    val reservedMinutes: Int,
    val usedMinutes: Int,
    val grantedMinutes: Int,
    val carryoverMinutes: Int,
)
