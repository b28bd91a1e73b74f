/*
 * Adapts the sink contract to Firebase Crashlytics and forwards each call one-to-one. The default
 * instance is fetched from FirebaseCrashlytics.getInstance when the sink is constructed.
 */
package pl.lorveno.kierowca.diagnostics

import com.google.firebase.crashlytics.FirebaseCrashlytics

class FirebaseCrashlyticsDiagnosticsSink(
    private val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance(),
) : DiagnosticsSink {
    override fun log(message: String) = crashlytics.log(message)
    override fun setUserId(userId: String) = crashlytics.setUserId(userId)
    override fun setCustomKey(key: String, value: String) = crashlytics.setCustomKey(key, value)
    override fun recordException(throwable: Throwable) = crashlytics.recordException(throwable)
}
