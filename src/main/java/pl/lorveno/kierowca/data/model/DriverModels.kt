/*
 * Resolves a route's lifecycle status string.
 */
package pl.lorveno.kierowca.data.model

fun DriverRouteDto.driverLifecycleStatus(): String =
    driverStatus?.takeIf { it in setOf("ZAPLANOWANA", "W TRAKCIE", "ZAKOŃCZONA") } ?: status
