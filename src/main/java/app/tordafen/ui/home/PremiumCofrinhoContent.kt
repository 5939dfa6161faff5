/*
 * Feeds the saved, invested, bonus and one-year projection amounts from the shared stats state
 * into PremiumCofrinhoCard, along with its tap callback.
 */
package app.tordafen.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.tordafen.data.api.StatsDto

class PremiumCofrinhoContent(private val onCofreTap: () -> Unit, private val stats: MutableState<StatsDto?>) {
    @Composable
    operator fun invoke() {
        // A null amount falls back to "0,00" and dots become commas, so "1500.5" reads "1500,5".
        fun brl(amount: String?) = (amount ?: "0,00").replace('.', ',')
        PremiumCofrinhoCard(
                this.stats.value?.moneySavedBRL ?: "0,00",
                "R$ ${brl(this.stats.value?.investedBRL)} investidos",
                "+R$ ${brl(this.stats.value?.investmentBonusBRL)} de rendimento",
                "Em 1 ano: R$ ${brl(this.stats.value?.projectedYearWithYieldBRL)}",
                this.onCofreTap);
    }
}
