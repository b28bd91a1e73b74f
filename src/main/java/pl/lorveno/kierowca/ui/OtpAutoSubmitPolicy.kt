/*
 * Decides when an OTP code is verified automatically: typed codes at exactly six digits, SMS codes
 * at 4 to 10 digits, never while loading, and never the code submitted last.
 */
package pl.lorveno.kierowca.ui

class OtpAutoSubmitPolicy {
    private var lastSubmittedCode: String? = null

    fun shouldSubmit(code: String, loading: Boolean): Boolean =
        shouldSubmitCompleteCode(code = code, loading = loading, complete = code.length == OTP_DEFAULT_LENGTH)

    fun shouldSubmitRetrieved(code: String, loading: Boolean): Boolean =
        shouldSubmitCompleteCode(code = code, loading = loading, complete = isRetrievedOtpCode(code))

    private fun shouldSubmitCompleteCode(code: String, loading: Boolean, complete: Boolean): Boolean {
        if (!complete) {
            // An incomplete code forgets the last one, so retyping the same code submits it again.
            lastSubmittedCode = null
            return false
        }
        if (loading) return false
        if (code == lastSubmittedCode) return false
        lastSubmittedCode = code
        return true
    }

    fun reset() {
        lastSubmittedCode = null
    }
}
