/*
 * Gives a row's key by applying key to the item at that index.
 */
package app.tordafen.ui.coach

class ItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
