package pl.lorveno.kierowca.testing

import org.junit.rules.ExternalResource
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
}
