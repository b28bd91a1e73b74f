/*
 * String status values kept in RoutePointEntity.status to track each point's upload state.
 */
package pl.lorveno.kierowca.data.upload

object RoutePointStatus {
    const val Pending = "PENDING"
    const val Syncing = "SYNCING"
    const val Confirmed = "CONFIRMED"
    const val FailedRetryable = "FAILED_RETRYABLE"
    const val FailedPermanent = "FAILED_PERMANENT"
}
