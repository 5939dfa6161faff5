/*
 * Gives a row's content type by applying contentType to items[index].
 */
package app.tordafen.ui.coach

class ItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
