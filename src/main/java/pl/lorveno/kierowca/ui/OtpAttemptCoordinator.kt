package pl.lorveno.kierowca.ui

class OtpAttemptCoordinator {
    private var currentAttemptId = 0L
    private var bufferedCode: String? = null

    fun beginAttempt(): Long {
        // A new id makes every earlier attempt stale and drops any code buffered before it.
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
        // Each buffered code can be taken once; a second call returns null.
        return bufferedCode.also { bufferedCode = null }
    }

    fun discard(attemptId: Long) {
        if (isCurrent(attemptId)) bufferedCode = null
    }
}
