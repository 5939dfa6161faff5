/*
 * Holds a lesson list with progress counts; missing todayLesson or items decode as null or empty.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LessonsListDto(
    val totalLessons: Int,
    val completedCount: Int,
    val currentStreakDays: Int,
    val todayLesson: Int? = null,
    val items: List<LessonItemDto> = emptyList(),
)
