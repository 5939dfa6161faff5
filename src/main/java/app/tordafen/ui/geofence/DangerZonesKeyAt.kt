package app.tordafen.ui.geofence

// Maps a list index to the stable key of the danger zone at that position.
internal class DangerZonesKeyAt(
    private val key: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any {
    /**
     * index must lie within items, or IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
