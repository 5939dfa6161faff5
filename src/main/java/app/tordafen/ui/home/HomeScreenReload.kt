/*
 * Loads stats and lessons from the API into shared Compose states, fires confetti and haptics when
 * the streak hits a milestone, then clears the loading flag.
 */
package app.tordafen.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import app.tordafen.data.api.LessonsListDto
import app.tordafen.data.api.StatsDto
import app.tordafen.data.api.TordaFenApi
import app.tordafen.ui.components.checkMilestone
import app.tordafen.ui.theme.Haptics
import nl.dionsegijn.konfetti.core.Party

class HomeScreenReload(
        private val api: TordaFenApi,
        private val context: Context,
        private val stats: MutableState<StatsDto?>,
        private val konfettiParty: MutableState<Party?>,
        private val lessons: MutableState<LessonsListDto?>,
        private val loading: MutableState<Boolean>
) {
    public final suspend fun reload() {
        // runCatching stops a stats failure from aborting the lessons request, and on failure the
        // stats state keeps its previous value.
        val statsResult = runCatching { api.cleanStats() }
        if (statsResult.isSuccess) {
            val statsDto = statsResult.getOrThrow()
            stats.value = statsDto
            // Celebrate when the current streak reaches a milestone
            val party = checkMilestone(context, statsDto.currentStreakDays)
            if (party != null) {
                konfettiParty.value = party
                Haptics.tickPattern(context, 4)
            }
        }
        // This request starts only after the stats step finishes, so the two calls run one after
        // the other.
        val lessonsResult = runCatching { api.lessonsList() }
        if (lessonsResult.isSuccess) {
            lessons.value = lessonsResult.getOrThrow()
        }
        // The loading flag is cleared after both calls, whether they succeeded or failed.
        loading.value = false
    }
}
