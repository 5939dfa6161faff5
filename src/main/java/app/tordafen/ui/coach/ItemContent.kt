/*
 * Draws one lazy-list row as a Bubble for the message at that index.
 */
package app.tordafen.ui.coach

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.tordafen.data.api.CoachMessageDto

class ItemContent(
    private val items: List<CoachMessageDto>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        Bubble(items[index])
    }
}
