/*
 * Joins the three parts with colons, using '-' for a missing part: ("route", null, "R7") gives
 * "route:-:R7".
 */
package pl.lorveno.kierowca.data.sync

fun syncStateKey(scope: String, date: String?, routeId: String?): String =
    listOf(scope, date ?: "-", routeId ?: "-").joinToString(":")
