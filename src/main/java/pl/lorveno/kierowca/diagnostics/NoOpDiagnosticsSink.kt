/*
 * Sink that discards every call. AppDiagnostics uses it until another sink is installed.
 */
package pl.lorveno.kierowca.diagnostics

object NoOpDiagnosticsSink : DiagnosticsSink {
    override fun log(message: String) = Unit
    override fun setUserId(userId: String) = Unit
    override fun setCustomKey(key: String, value: String) = Unit
    override fun recordException(throwable: Throwable) = Unit
}
