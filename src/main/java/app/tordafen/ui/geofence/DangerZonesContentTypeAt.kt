/*
 * Maps a list index to a content type by applying the given function to the pair at that index.
 */
package app.tordafen.ui.geofence

internal class DangerZonesContentTypeAt(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
