package pl.lorveno.kierowca.data.model

data class RequestOtpBody(
    val phoneNumber: String,
)
