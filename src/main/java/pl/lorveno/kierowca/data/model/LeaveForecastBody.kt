/*
 * Carries leave type, date range, request mode, optional quantity and string details.
 */
package pl.lorveno.kierowca.data.model

data class LeaveForecastBody(
    val type: String,
    val dateFrom: String,
    val dateTo: String,
    val requestMode: String,
    val requestedQuantity: Int? = null,
    val details: Map<String, String> = emptyMap(),
)
