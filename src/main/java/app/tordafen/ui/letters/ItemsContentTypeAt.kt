/*
 * Turns a per-letter content-type lambda into a lookup by index over a fixed list; an out-of-range
 * index throws.
 */
package app.tordafen.ui.letters

import app.tordafen.data.api.FutureLetterDto

class ItemsContentTypeAt(
    private val contentType: (FutureLetterDto) -> Any?,
    private val items: List<FutureLetterDto>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
