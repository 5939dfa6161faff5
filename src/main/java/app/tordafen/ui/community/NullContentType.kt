package app.tordafen.ui.community

/**
 * Content type function that always returns null, so all posts share one content type.
 */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
