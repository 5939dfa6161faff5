/*
 * Serializable reply where ok and day are required, while both quiz fields fall back to null when
 * absent.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CompleteLessonResponseDto(
    val ok: Boolean,
    val day: Int,
    val quizCorrect: Boolean? = null,
    val quizExplanation: String? = null
)
