package pl.lorveno.kierowca.data.sync

import java.io.IOException
import kotlinx.coroutines.withTimeoutOrNull
import pl.lorveno.kierowca.domain.StartupSessionPolicy

class StartupOfflineFallbackLoader(
    private val timeoutMillis: Long = StartupSessionPolicy.OFFLINE_FALLBACK_MILLIS
) {
    // Falls back to the offline data when the online load times out, fails on the network or
    // yields null.
    @Throws(IOException::class)
    suspend fun <T> load(
        onlineLoad: suspend () -> T?,
        offlineLoad: suspend () -> T?
    ): T {
        // A network failure falls back like a timeout; other exceptions (an expired session, for
        // example) are not caught and skip the offline fallback.
        var networkError: IOException? = null
        withTimeoutOrNull(timeoutMillis) {
            try {
                onlineLoad()
            } catch (error: IOException) {
                networkError = error
                null
            }
        }?.let { return it }

        // Fails only when both sources give nothing, with the network failure when there was one.
        return offlineLoad()
            ?: throw networkError ?: IOException(
                "Serwer nie odpowiedział w ciągu 15 sekund i w telefonie nie ma zapisanych danych offline."
            )
    }
}
