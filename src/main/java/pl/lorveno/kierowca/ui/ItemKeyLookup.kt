/*
 * Turns a per-item key function into an index-based lookup over items.
 */
package pl.lorveno.kierowca.ui

class ItemKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
