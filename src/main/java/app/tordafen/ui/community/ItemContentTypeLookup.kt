/*
 * Maps a list index to the content type of that post.
 */
package app.tordafen.ui.community

import app.tordafen.data.api.CommunityPostDto

class ItemContentTypeLookup(
    private val contentType: (CommunityPostDto) -> Any?,
    private val items: List<CommunityPostDto>,
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
