/*
 * Checks that a handled error reported through AppDiagnostics is written by Crashlytics into its
 * local session files, with no network involved. The test polls those files for up to 60 s, idling
 * the Robolectric main looper on each round so that work posted there can run.
 */
package pl.lorveno.kierowca.diagnostics

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class CrashReportingTest {
    /**
     * FirebaseInitProvider has run as on a device, with no network at all: a handled error reported
     * through AppDiagnostics lands in Crashlytics' own session files, with its operation key.
     */
    @Test
    fun handledErrorReachesCrashlyticsOffline() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        AppDiagnostics.installFirebaseCrashlytics()
        AppDiagnostics.log("app_started")
        AppDiagnostics.reportNonFatal(IllegalStateException("gps queue broken"), "repair_gps_queue", mapOf("routeId" to "R-7"))

        val sessions = context.filesDir.resolve(".crashlytics.v3")
        // The loop waits until an event file holds the message and a keys file holds the operation
        // key, failing the test once 60 s have passed.
        val deadline = System.currentTimeMillis() + 60_000
        fun written(name: String, text: String) = sessions.walkTopDown()
            .any { it.isFile && it.name.startsWith(name) && it.readText().contains(text) }
        while (!(written("event", "gps queue broken") && written("keys", "repair_gps_queue"))) {
            assertTrue("Crashlytics recorded nothing in 60 s", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // The value from the extra map lands in the keys file as well.
        assertTrue(written("keys", "R-7"))
    }
}
