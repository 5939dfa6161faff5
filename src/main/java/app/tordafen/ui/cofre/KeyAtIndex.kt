/*
 * Turns an item-based key function into an index-based one over items.
 */
package app.tordafen.ui.cofre

private class KeyAtIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
