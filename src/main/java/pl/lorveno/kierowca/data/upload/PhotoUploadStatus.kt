/*
 * Models the states of a photo upload, each pairing a persisted string, a display label and a
 * server-storage flag, and maps stored strings back to states.
 */
package pl.lorveno.kierowca.data.upload

/**
 * Of the seven entries, only Confirmed sets isStoredOnServer to true, so every other state,
 * failures included, counts as not saved on the server.
 */
enum class PhotoUploadStatus(
    val storageValue: String,
    val label: String,
    val isStoredOnServer: Boolean
) {
    Pending(
        storageValue = "PENDING",
        label = "Czeka na wysłanie",
        isStoredOnServer = false
    ),
    Uploading(
        storageValue = "UPLOADING",
        label = "Wysyłam zdjęcie",
        isStoredOnServer = false
    ),
    Verifying(
        storageValue = "VERIFYING",
        label = "Sprawdzam zapis",
        isStoredOnServer = false
    ),
    Confirmed(
        storageValue = "CONFIRMED",
        label = "Zapisane",
        isStoredOnServer = true
    ),
    FailedRetryable(
        storageValue = "FAILED_RETRYABLE",
        label = "Nie wysłano, ponów",
        isStoredOnServer = false
    ),
    FailedPermanent(
        storageValue = "FAILED_PERMANENT",
        label = "Zdjęcie nie zostało zapisane",
        isStoredOnServer = false
    ),
    Cancelled(
        storageValue = "CANCELLED",
        label = "Anulowano",
        isStoredOnServer = false
    );

    companion object {
        // Unknown stored values fall back to Pending.
        fun fromStorage(value: String): PhotoUploadStatus {
            // Matching is exact and case-sensitive, so "confirmed" yields Pending; the storage
            // values are distinct, so at most one entry matches.
            return entries.firstOrNull { it.storageValue == value } ?: Pending
        }
    }
}
