/*
 * OTP verification result: a success flag plus an optional token, expiry and driver.
 */
package pl.lorveno.kierowca.data.model

data class VerifyOtpResponse(
    val ok: Boolean,
    val accessToken: String?,
    val expiresAt: String?,
    val driver: DriverDto?
)
