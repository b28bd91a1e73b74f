@file:JvmName("RoutePointWorkerKt")

package pl.lorveno.kierowca.data.upload

import pl.lorveno.kierowca.data.ApiErrorKind

fun isInactiveRoutePointError(code: String?): Boolean =
    code == "ROUTE_POINTS_INVALID_STATUS"

/**
 * Auth failures and inactive-route errors both end route tracking.
 */
fun shouldStopRouteTrackingAfterPointError(
    kind: ApiErrorKind,
    code: String?
): Boolean = kind == ApiErrorKind.Auth || isInactiveRoutePointError(code)
