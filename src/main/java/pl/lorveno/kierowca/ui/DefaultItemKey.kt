package pl.lorveno.kierowca.ui

// Default lazy-list lambda: yields no value for any item.
object DefaultItemKey : Function1<Any?, Any?> {
    /**
     * Ignores the item, so every item gets the same null.
     */
    override fun invoke(item: Any?): Any? = null
}
