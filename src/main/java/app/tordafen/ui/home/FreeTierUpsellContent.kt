/*
 * A composable wrapper that forwards its tap callback unchanged to FreeTierUpsellCard.
 */
package app.tordafen.ui.home

import androidx.compose.runtime.Composable

class FreeTierUpsellContent(private val onManageSubscription: () -> Unit) {
    @Composable
    operator fun invoke() {
        FreeTierUpsellCard(this.onManageSubscription)
    }
}
