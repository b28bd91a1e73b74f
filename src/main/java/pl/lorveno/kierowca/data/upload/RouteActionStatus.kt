/*
 * Status strings stored on route action rows; the worker moves rows from Pending through Syncing
 * to Confirmed or a failure state.
 */
package pl.lorveno.kierowca.data.upload

object RouteActionStatus {
    const val Pending = "PENDING"
    const val WaitingForPhotos = "WAITING_FOR_PHOTOS"
    const val Syncing = "SYNCING"
    const val FailedRetryable = "FAILED_RETRYABLE"
    const val FailedPermanent = "FAILED_PERMANENT"
    const val FailedConflict = "FAILED_CONFLICT"
    const val Confirmed = "CONFIRMED"
}
