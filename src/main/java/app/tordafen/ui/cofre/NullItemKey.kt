/*
 * A key function that returns null for every item, whatever is passed.
 */
package app.tordafen.ui.cofre

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
