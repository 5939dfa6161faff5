/*
 * Renders the stored message through ErrorBanner as one lazy list item.
 */
package app.tordafen.ui.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ErrorBannerItem(
    private val message: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ErrorBanner(message)
    }
}
