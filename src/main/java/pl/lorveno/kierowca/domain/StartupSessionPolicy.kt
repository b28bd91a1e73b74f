/*
 * Decides what the startup screen shows while a saved session is checked, based only on seconds
 * elapsed. The message changes every three seconds, the countdown runs down to a fifteen-second
 * offline fallback, and an offline button appears after four seconds when saved data exists.
 */
package pl.lorveno.kierowca.domain

object StartupSessionPolicy {
    const val OFFLINE_FALLBACK_SECONDS = 15
    /**
     * The same limit in milliseconds, as a Long: 15000.
     */
    const val OFFLINE_FALLBACK_MILLIS = OFFLINE_FALLBACK_SECONDS * 1000L
    const val OFFLINE_BUTTON_DELAY_SECONDS = 4

    /**
     * Clamped at zero, so elapsed 10 gives 5 and anything from 15 up gives 0.
     */
    fun remainingSeconds(elapsedSeconds: Int): Int =
        (OFFLINE_FALLBACK_SECONDS - elapsedSeconds).coerceAtLeast(0)

    /**
     * Bands are 0–2, 3–5, 6–8, 9–11 and 12 or more; negative input falls into the first.
     */
    fun message(elapsedSeconds: Int): StartupSessionMessage = when {
        elapsedSeconds < 3 -> StartupSessionMessage(
            title = "Sprawdzamy zapisaną sesję",
            detail = "Odczytujemy bezpieczne logowanie kierowcy.",
        )
        elapsedSeconds < 6 -> StartupSessionMessage(
            title = "Potwierdzamy logowanie",
            detail = "Łączymy telefon z serwerem.",
        )
        elapsedSeconds < 9 -> StartupSessionMessage(
            title = "Pobieramy aktualne kursy",
            detail = "Synchronizujemy plan dnia i ustawienia aplikacji.",
        )
        elapsedSeconds < 12 -> StartupSessionMessage(
            title = "To trwa dłużej niż zwykle",
            detail = "Przy słabym zasięgu skorzystamy z danych zapisanych w telefonie.",
        )
        else -> StartupSessionMessage(
            title = "Przygotowujemy tryb offline",
            detail = "Za chwilę pokażemy ostatnie zapisane kursy.",
        )
    }

    fun countdownLabel(elapsedSeconds: Int): String {
        val remaining = remainingSeconds(elapsedSeconds)
        return if (remaining > 0) "Tryb offline najpóźniej za $remaining s" else "Otwieramy zapisane dane offline"
    }

    fun shouldShowOfflineButton(elapsedSeconds: Int, offlineDataAvailable: Boolean): Boolean =
        offlineDataAvailable && elapsedSeconds >= OFFLINE_BUTTON_DELAY_SECONDS
}
