/*
 * Serializable lesson progress; each field defaults to null, so missing keys decode as absent
 * rather than failing.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LessonProgressDto(
    val completedAt: String? = null,
    val quizChoice: Int? = null,
    val quizCorrect: Boolean? = null,
)
