/*
 * Wraps a single driver leave forecast under a required data field.
 */
package pl.lorveno.kierowca.data.model

data class LeaveForecastResponse(
    val data: DriverLeaveForecastDto,
)
