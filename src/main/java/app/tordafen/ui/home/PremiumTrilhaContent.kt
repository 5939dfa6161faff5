/*
 * Passes the shared lessons list, a lesson-index tap handler and an all-lessons tap handler to
 * PremiumTrilhaCard.
 */
package app.tordafen.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.tordafen.data.api.LessonsListDto

class PremiumTrilhaContent(
        private val onTodayLessonTap: (Int) -> Unit,
        private val onLessonsTap: () -> Unit,
        private val lessons: MutableState<LessonsListDto?>) {
    @Composable
    operator fun invoke() {
        PremiumTrilhaCard(
                this.lessons.value,
                remember(this.onTodayLessonTap) { { index: Int -> this.onTodayLessonTap(index) } },
                this.onLessonsTap);
    }
}
