package pl.lorveno.kierowca

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * The test host's part of Android start: a RobolectricTestRunner that, like a device, creates the
 * manifest's <provider>s before Application.onCreate (FirebaseInitProvider). Robolectric 4.18.1 has the switch (AndroidTestEnvironment.setInstallContentProviders)
 * but leaves it off and nothing turns it on (robolectric issue 8461). The environment lives in the sandbox
 * class loader, hence the reflection.
 *
 * Also, before each test: FirebaseApp keeps its instances in a static map that outlives Robolectric's
 * per-test Application, and FirebaseApp.initializeApp returns the existing default app. Without clearing it,
 * every test after the first would get the first test's Application (and its Crashlytics/Messaging objects).
 * androidx.startup (AppInitializer.sInstance remembers what it already initialised), WorkManager
 * (WorkManagerImpl refuses a second initialise) and FirebaseMessaging (its token Store holds the first
 * Application's preferences) keep theirs in statics too; on a phone each start is a
 * fresh process, so they are cleared as well and the InitializationProvider sets WorkManager up anew.
 */
class ManifestProvidersRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        runCatching { sandbox.robolectricClassLoader.loadClass("com.google.firebase.FirebaseApp") }
            .onSuccess { it.getMethod("clearInstancesForTest").invoke(null) }
        clearStatics(sandbox, "androidx.startup.AppInitializer", "sInstance")
        clearStatics(sandbox, "androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", "sDefaultInstance")
        // The outbox database the app opens once per process.
        clearStatics(sandbox, "pl.lorveno.kierowca.data.upload.DriverDatabase", "instance")
        // The tracking service's process memory: the route it tracks and the routes that arrived.
        clearStatics(sandbox, "pl.lorveno.kierowca.tracking.ActiveRouteTrackingService", "activeRouteId")
        runCatching { sandbox.robolectricClassLoader.loadClass("pl.lorveno.kierowca.tracking.ActiveRouteTrackingService") }
            .onSuccess { (it.getDeclaredField("arrivedRouteIds").apply { isAccessible = true }.get(null) as MutableSet<*>).clear() }
        clearStatics(sandbox, "com.google.firebase.messaging.FirebaseMessaging", "store")
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    private fun clearStatics(sandbox: Sandbox, className: String, vararg fields: String) {
        val type = runCatching { sandbox.robolectricClassLoader.loadClass(className) }.getOrNull() ?: return
        fields.forEach { name -> type.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
    }
}
