package app.tordafen.data.blocklist

/**
 * Categorias de bloqueio da proteção.
 */
enum class BlockCategory {
    /**
     * Reordering these entries changes their ordinal values and compareTo results.
     */
    GAMBLING,
    ADULT,
}
