package pl.lorveno.kierowca.start

import android.app.Activity
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import pl.lorveno.kierowca.ManifestProvidersRunner
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.data.api.ApiFactory
import pl.lorveno.kierowca.stub.StubBackend

/**
 * The start command (README, "Start"): the host's part of starting the app and no more. Robolectric creates
 * the Application from the manifest, the launcher activity is started from the manifest's MAIN/LAUNCHER
 * intent, and what the screen shows is printed and saved as a PNG.
 *
 * Settings (-D): start.backend = stub (in-process stand-in, default) | none | a URL used as is;
 * start.session = false (logged out, default) | true (the stub's driver signed in first, stub only);
 * start.settleMs (default 3000); start.png (default target/screen.png); start.qualifiers (device config).
 */
@RunWith(ManifestProvidersRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    companion object {
        private var stub: StubBackend? = null

        /** Runs before Robolectric creates the Application, so the app sees the backend from its start. */
        @BeforeClass @JvmStatic fun backend() {
            val url = when (val backend = System.getProperty("start.backend", "stub")) {
                "none" -> "http://127.0.0.1:9/api/"
                "stub" -> StubBackend().start(Integer.getInteger("stub.port", 0)).also { stub = it }.apiBaseUrl
                else -> backend
            }
            System.setProperty(ApiFactory.BASE_URL_PROPERTY, url)
            println("[start] backend: $url")
        }

        @AfterClass @JvmStatic fun stop() { stub?.close() }
    }

    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        println("[start] Application ${app.javaClass.name} created")
        System.getProperty("start.qualifiers", "w411dp-h891dp-xhdpi").takeIf { it.isNotBlank() }
            ?.let { RuntimeEnvironment.setQualifiers(it) }
        // A phone with signal: the active network has validated internet (Robolectric's default has none).
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        stub?.takeIf { System.getProperty("start.session") == "true" }?.let { stub ->
            runBlocking {
                DriverRepository(app).apply {
                    requestOtp(stub.phoneNumber)
                    verifyOtp(stub.phoneNumber, stub.lastOtp()!!, "Telefon testowy")
                }
            }
            println("[start] signed in as ${stub.phoneNumber}")
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no MAIN/LAUNCHER activity in the manifest")
        ActivityScenario.launch<Activity>(launch).use { scenario ->
            Screen.settle(compose, java.lang.Long.getLong("start.settleMs", 3000))
            scenario.onActivity { activity ->
                println("[start] ${activity.javaClass.name} on screen:")
                Screen.texts(compose).forEach { println("    $it") }
                val png = Screen.png(activity, File(System.getProperty("start.png", "target/screen.png")))
                println("[start] screenshot $png")
            }
        }
    }
}
