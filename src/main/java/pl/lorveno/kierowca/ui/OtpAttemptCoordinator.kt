/*
 * Holds the OTP length limits, the 30 s resend cooldown and helpers that sanitize, validate and
 * time codes, plus OtpAttemptCoordinator, which numbers OTP requests and keeps at most one SMS
 * code buffered for the current one. Starting an attempt drops the buffer, and every call for an
 * older attempt id is ignored.
 */
package pl.lorveno.kierowca.ui

const val OTP_MIN_LENGTH = 4

const val OTP_DEFAULT_LENGTH = 6

const val OTP_MAX_LENGTH = 10

const val OTP_RESEND_COOLDOWN_MILLIS = 30_000L

fun sanitizeOtpCode(code: String): String = code.filter(Char::isDigit).take(OTP_MAX_LENGTH)

fun isRetrievedOtpCode(code: String): Boolean =
    code.length in OTP_MIN_LENGTH..OTP_MAX_LENGTH && code.all(Char::isDigit)

fun otpResendDelaySeconds(availableAtEpochMillis: Long, nowEpochMillis: Long): Int {
    val remainingMillis = (availableAtEpochMillis - nowEpochMillis).coerceAtLeast(0L)
    // Rounds up: 1 ms left gives 1 s, 1 000 ms gives 1 s, 1 001 ms gives 2 s.
    return ((remainingMillis + 999L) / 1_000L).toInt()
}

class OtpAttemptCoordinator {
    private var currentAttemptId = 0L
    private var bufferedCode: String? = null

    fun beginAttempt(): Long {
        currentAttemptId += 1L
        bufferedCode = null
        return currentAttemptId
    }

    fun isCurrent(attemptId: Long): Boolean = attemptId == currentAttemptId

    fun bufferRetrievedCode(attemptId: Long, code: String): Boolean {
        if (!isCurrent(attemptId) || !isRetrievedOtpCode(code)) return false
        bufferedCode = code
        return true
    }

    fun takeBufferedCode(attemptId: Long): String? {
        if (!isCurrent(attemptId)) return null
        return bufferedCode.also { bufferedCode = null }
    }

    fun discard(attemptId: Long) {
        if (isCurrent(attemptId)) bufferedCode = null
    }
}
