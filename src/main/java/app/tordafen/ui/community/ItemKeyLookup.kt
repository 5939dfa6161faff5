/*
 * Maps a list index to the key of that post.
 */
package app.tordafen.ui.community

import app.tordafen.data.api.CommunityPostDto

class ItemKeyLookup(
    private val key: (CommunityPostDto) -> Any?,
    private val items: List<CommunityPostDto>,
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
