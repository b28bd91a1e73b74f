/*
 * Classified API failure: user-facing message, retry hint and optional HTTP details.
 */
package pl.lorveno.kierowca.data

data class ApiError(
    val kind: ApiErrorKind,
    val message: String,
    val retryable: Boolean,
    val code: String? = null,
    val statusCode: Int? = null,
    val responseBody: String? = null
)
