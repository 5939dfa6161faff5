/*
 * Turns a per-letter key lambda into a lookup by index over a fixed list; an out-of-range index
 * throws.
 */
package app.tordafen.ui.letters

import app.tordafen.data.api.FutureLetterDto

class ItemsKeyAt(
    private val key: (FutureLetterDto) -> Any,
    private val items: List<FutureLetterDto>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
