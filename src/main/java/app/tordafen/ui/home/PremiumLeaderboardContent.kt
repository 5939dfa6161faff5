/*
 * A composable wrapper that hands its tap callback straight to PremiumLeaderboardCard.
 */
package app.tordafen.ui.home

import androidx.compose.runtime.Composable

class PremiumLeaderboardContent(private val onLeaderboardTap: () -> Unit) {
    @Composable
    operator fun invoke() {
        PremiumLeaderboardCard(this.onLeaderboardTap)
    }
}
