/*
 * Shows the growing-tree card, passing only the summary's total saved amount in cents.
 */
package app.tordafen.ui.cofre

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.tordafen.data.api.VaultSummaryDto

@Composable
private fun LazyItemScope.GrowingTreeItem(summary: VaultSummaryDto) {
    GrowingTreeCard(summary.totalSavedCents)
}
