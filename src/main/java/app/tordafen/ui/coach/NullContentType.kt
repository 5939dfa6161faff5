/*
 * Ignores its argument and returns null for any item it is applied to.
 */
package app.tordafen.ui.coach

object NullContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(it: Any?): Nothing? = null
}
