package app.tordafen.ui.community

/**
 * Key function that always returns null, so lazy items fall back to position-based keys.
 */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
