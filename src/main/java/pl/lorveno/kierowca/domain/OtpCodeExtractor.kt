package pl.lorveno.kierowca.domain

object OtpCodeExtractor {
    // A standalone run of 4 to 10 digits, not part of a longer number.
    private val codePattern = Regex("(?<!\\d)\\d{4,10}(?!\\d)")

    /**
     * Returns the first matching run only; null when the message has none.
     */
    fun extract(message: String): String? = codePattern.find(message)?.value
}
