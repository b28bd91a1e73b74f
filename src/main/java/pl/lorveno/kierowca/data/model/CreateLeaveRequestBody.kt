/*
 * Request body for creating a leave request; callers must pass both dates, the type and the note
 * (which may be null), while the mode defaults to "days" and the rest are optional.
 */
package pl.lorveno.kierowca.data.model

data class CreateLeaveRequestBody(
    val dateFrom: String,
    val dateTo: String,
    val type: String,
    val requestMode: String = "days",
    val requestedQuantity: Int? = null,
    val details: Map<String, String> = emptyMap(),
    val idempotencyKey: String? = null,
    val note: String?
)
