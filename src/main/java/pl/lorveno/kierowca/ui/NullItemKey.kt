/*
 * Key function that ignores its item and always returns null.
 */
package pl.lorveno.kierowca.ui

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
