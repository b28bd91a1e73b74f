/*
 * Sends a push token to the repository and reports failures instead of throwing.
 */
package pl.lorveno.kierowca.ui

internal suspend fun registerPushToken(
    model: DriverViewModel,
    token: String?,
    driverId: String,
) {
    runCatching {
        model.repository.storePushToken(token!!)
        // Recorded only after storing succeeds. A null token fails at the !! above and is reported
        // like any other error.
        model.pushTokenRegisteredForDriverId = driverId
    }.onFailure { error ->
        model.reportHandledException(
            operation = "store_push_token",
            throwable = error,
            extra = mapOf("driver_id" to driverId),
        )
    }
}
