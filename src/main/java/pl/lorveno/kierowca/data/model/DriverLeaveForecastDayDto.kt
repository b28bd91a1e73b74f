/*
 * One dated forecast entry carrying a quantity and an optional source label.
 */
package pl.lorveno.kierowca.data.model

data class DriverLeaveForecastDayDto(
    val date: String,
    val quantity: Int,
    val source: String? = null,
)
