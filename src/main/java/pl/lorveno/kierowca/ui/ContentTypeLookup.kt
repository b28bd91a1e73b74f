/*
 * Turns a per-item content-type function into an index-based one; an out-of-range index throws.
 */
package pl.lorveno.kierowca.ui

class ContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
