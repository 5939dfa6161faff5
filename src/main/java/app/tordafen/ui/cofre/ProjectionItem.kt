/*
 * A lazy list item that shows the projection card built from the vault summary.
 */
package app.tordafen.ui.cofre

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.tordafen.data.api.VaultSummaryDto

@Composable
private fun LazyItemScope.ProjectionItem(summary: VaultSummaryDto) {
    ProjectionCard(summary)
}
