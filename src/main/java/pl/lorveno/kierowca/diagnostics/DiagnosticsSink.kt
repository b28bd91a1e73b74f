/*
 * Contract for where diagnostics go: log lines, the user id, custom keys and recorded exceptions.
 */
package pl.lorveno.kierowca.diagnostics

interface DiagnosticsSink {
    fun log(message: String)
    fun setUserId(userId: String)
    fun setCustomKey(key: String, value: String)
    fun recordException(throwable: Throwable)
}
