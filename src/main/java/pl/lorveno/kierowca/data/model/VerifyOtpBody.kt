/*
 * Sends the phone number and OTP code along with device details.
 */
package pl.lorveno.kierowca.data.model

data class VerifyOtpBody(
    val phoneNumber: String,
    val code: String,
    val deviceName: String,
    val device: DriverDeviceInfo
)
