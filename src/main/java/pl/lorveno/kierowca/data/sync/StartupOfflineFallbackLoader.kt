package pl.lorveno.kierowca.data.sync

import java.io.IOException
import kotlinx.coroutines.withTimeoutOrNull

class StartupOfflineFallbackLoader(
    private val timeoutMillis: Long = 15_000L
) {
    // Falls back to the offline data when the online load times out or yields null.
    @Throws(IOException::class)
    suspend fun <T> load(
        onlineLoad: suspend () -> T?,
        offlineLoad: suspend () -> T?
    ): T {
        // Exceptions thrown by onlineLoad are not caught and skip the offline fallback.
        withTimeoutOrNull(timeoutMillis) { onlineLoad() }?.let { return it }

        // Fails only when both sources give nothing.
        return offlineLoad()
            ?: throw IOException(
                "Serwer nie odpowiedział w ciągu 15 sekund i w telefonie nie ma zapisanych danych offline."
            )
    }
}
