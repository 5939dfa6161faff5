package app.tordafen.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.tordafen.data.api.StatsDto

class PremiumCofrinhoContent(private val onCofreTap: () -> Unit, private val stats: MutableState<StatsDto?>) {
    @Composable
    operator fun invoke() {
        // Each amount falls back to "0,00" on its own, so stats not loaded yet show all four as
        // zeros.
        PremiumCofrinhoCard(
                this.stats.value?.moneySavedBRL ?: "0,00",
                this.stats.value?.investedBRL ?: "0,00",
                this.stats.value?.investmentBonusBRL ?: "0,00",
                this.stats.value?.projectedYearWithYieldBRL ?: "0,00",
                this.onCofreTap);
    }
}
