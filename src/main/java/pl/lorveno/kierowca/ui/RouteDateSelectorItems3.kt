package pl.lorveno.kierowca.ui

/**
 * Maps a list index to its item's content type; index must be in range.
 */
class RouteDateSelectorItems3(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
