package pl.lorveno.kierowca.testing

import android.content.Context
import org.junit.rules.ExternalResource
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.data.api.ApiFactory
import pl.lorveno.kierowca.stub.StubBackend

/**
 * Starts the stand-in backend (stubs/) for each test and points ApiFactory at it through its system
 * property, then stops it and restores the property. ApiFactory reads the property when an API is
 * built, so build DriverRepository and friends inside the test, not in a field initializer.
 */
class StubBackendRule : ExternalResource() {
    lateinit var stub: StubBackend
        private set
    private var previousUrl: String? = null

    override fun before() {
        stub = StubBackend().start()
        previousUrl = System.setProperty(ApiFactory.BASE_URL_PROPERTY, stub.apiBaseUrl)
    }

    override fun after() {
        previousUrl?.let { System.setProperty(ApiFactory.BASE_URL_PROPERTY, it) }
            ?: System.clearProperty(ApiFactory.BASE_URL_PROPERTY)
        stub.close()
    }

    /** Logs the seeded driver in as the app does (code from the texted SMS); the session token is stored. */
    suspend fun signIn(context: Context): DriverRepository = DriverRepository(context).also { repository ->
        repository.requestOtp(stub.phoneNumber)
        repository.verifyOtp(stub.phoneNumber, stub.lastOtp()!!, "Telefon testowy")
    }
}
