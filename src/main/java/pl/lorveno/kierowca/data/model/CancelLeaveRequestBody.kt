/*
 * Both fields default to null, so callers may omit the comment and expected version.
 */
package pl.lorveno.kierowca.data.model

data class CancelLeaveRequestBody(
    val comment: String? = null,
    val expectedVersion: Long? = null,
)
