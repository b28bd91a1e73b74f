/*
 * Forecast summary that combines a rule code with per-day quantities measured in quantityUnit,
 * balance figures and pools; only ruleCode and quantityUnit lack defaults.
 */
package pl.lorveno.kierowca.data.model

data class DriverLeaveForecastDto(
    val ruleCode: String,
    val payrollMode: String? = null,
    val financialTreatmentLabel: String? = null,
    val affectsAnnualLeaveBalance: Boolean = false,
    val annualEntitlementImpact: String? = null,
    val requiresHrVerification: List<String> = emptyList(),
    val quantityUnit: String,
    val days: List<DriverLeaveForecastDayDto> = emptyList(),
    val workingDaysCount: Int = 0,
    val requestedQuantity: Int = 0,
    val availableQuantity: Int = 0,
    val balanceConfigured: Boolean = false,
    val sufficientBalance: Boolean = true,
    val pools: List<DriverLeavePoolDto> = emptyList(),
)
