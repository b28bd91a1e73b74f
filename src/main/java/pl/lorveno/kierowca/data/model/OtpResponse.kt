/*
 * Holds a success flag plus an optional masked phone and expiry in seconds.
 */
package pl.lorveno.kierowca.data.model

data class OtpResponse(
    val ok: Boolean,
    val phoneMasked: String?,
    val expiresInSeconds: Int?,
)
