/*
 * Adapts an item key lambda to an index lookup, returning key(items[index]).
 */
package pl.lorveno.kierowca.ui

class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
