package app.tordafen.ui.letters

// Default content type for lazy items: every item yields null.
object ItemsNullContentType : (Any?) -> Any? {
    /**
     * Every item yields the same null content type, so no items are distinguished by type.
     */
    override operator fun invoke(item: Any?): Any? = null
}
