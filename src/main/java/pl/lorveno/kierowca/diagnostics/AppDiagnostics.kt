/*
 * Forwards app-wide logging, the user id and non-fatal reports to one swappable sink. The sink
 * starts as a no-op, so calls made before installSink or installFirebaseCrashlytics are dropped.
 */
package pl.lorveno.kierowca.diagnostics

object AppDiagnostics {
    /**
     * Volatile so a sink installed on one thread is seen by calls on other threads.
     */
    @Volatile
    private var sink: DiagnosticsSink = NoOpDiagnosticsSink

    fun installFirebaseCrashlytics() {
        installSink(FirebaseCrashlyticsDiagnosticsSink())
    }

    fun installSink(nextSink: DiagnosticsSink) {
        sink = nextSink
    }

    fun setDriverId(driverId: String) {
        sink.setUserId(driverId)
    }

    fun clearDriverId() {
        sink.setUserId("")
    }

    fun log(message: String) {
        sink.log(message)
    }

    fun reportNonFatal(
        throwable: Throwable,
        operation: String,
        keys: Map<String, Any?> = emptyMap(),
    ) {
        // Keys are set before recordException so they accompany this report. A caller key named
        // operation overrides the one set here, and null values become empty strings.
        sink.setCustomKey("operation", operation)
        keys.forEach { (key, value) -> sink.setCustomKey(key, value?.toString().orEmpty()) }
        sink.log("non_fatal: $operation: ${throwable.message ?: throwable::class.java.simpleName}")
        sink.recordException(throwable)
    }
}
