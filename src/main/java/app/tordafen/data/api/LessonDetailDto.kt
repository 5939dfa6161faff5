/*
 * Serializable lesson detail for one day; quiz and progress default to null, so input may omit
 * them.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LessonDetailDto(
    val day: Int,
    val title: String,
    val category: String,
    val emoji: String,
    val estimatedMinutes: Int,
    val body: String,
    val takeaway: String,
    val action: String,
    val quiz: LessonQuizDto? = null,
    val progress: LessonProgressDto? = null,
)
