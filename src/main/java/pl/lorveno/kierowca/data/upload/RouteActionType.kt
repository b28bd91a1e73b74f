/*
 * String values stored in a route action's action field.
 */
package pl.lorveno.kierowca.data.upload

object RouteActionType {
    const val Start = "start"
    const val Finish = "finish"
}
