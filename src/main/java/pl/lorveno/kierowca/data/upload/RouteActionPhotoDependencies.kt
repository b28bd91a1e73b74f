/*
 * Checks whether a stored route action lists a given photo client request ID, comparing trimmed
 * values; a blank ID or unparseable JSON yields false.
 */
package pl.lorveno.kierowca.data.upload

import com.google.gson.Gson

private val routeActionPhotoDependencyGson = Gson()

fun routeActionReferencesPhotoClientRequest(action: RouteActionEntity, clientRequestId: String): Boolean {
    val normalizedId = clientRequestId.trim()
    if (normalizedId.isBlank()) return false
    return runCatching {
        val ids = routeActionPhotoDependencyGson.fromJson(
            action.photoClientRequestIdsJson,
            Array<String>::class.java,
        )
        ids?.any { it.trim() == normalizedId } == true
    }.getOrDefault(false)
}
