/*
 * Renders the deposit at the given list position by passing it to DepositRow.
 */
package app.tordafen.ui.cofre

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.tordafen.data.api.VaultDepositDto

@Composable
private fun LazyItemScope.DepositItem(items: List<VaultDepositDto>, index: Int) {
    // Indexing throws if index is outside items.
    val dto = items[index]
    DepositRow(dto)
}
