/*
 * Derives the streak days, milestone flag, badge, shields and an animated counter from the shared
 * stats, then passes them to PremiumStreakCardContent with a share action.
 */
package app.tordafen.ui.home

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.tordafen.data.api.StatsDto
import app.tordafen.ui.components.MILESTONES
import app.tordafen.ui.components.animatedIntAsState
import app.tordafen.ui.components.currentBadge
import app.tordafen.ui.share.StreakShareRenderer

class StreakCardContent(private val context: Context, private val stats: MutableState<StatsDto?>) {
    @Composable
    operator fun invoke() {
        // Null stats count as a zero-day streak with zero shields, so the card still renders while
        // stats are missing.
        val days = this.stats.value?.currentStreakDays ?: 0
        PremiumStreakCardContent(
                days,
                days in MILESTONES,
                currentBadge(days),
                this.stats.value?.shieldsAvailable ?: 0,
                animatedIntAsState(days),
                // Share action, rebuilt only when the context changes
                remember(this.context) {
                    {
                        // Reading stats at tap time keeps the shared values current even though
                        // the lambda is remembered, and the tap does nothing while no stats are
                        // loaded.
                        val statsDto = this.stats.value
                        if (statsDto != null) {
                            StreakShareRenderer.shareStreak(
                                    this.context,
                                    statsDto.currentStreakDays,
                                    statsDto.moneySavedBRL ?: "0,00")
                        }
                    }
                })
    }
}
