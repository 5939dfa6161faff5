package app.tordafen.data.api

import kotlinx.serialization.Serializable

/** Один вопрос. */
@Serializable
data class LessonQuizDto(
    val question: String,
    val options: List<String>,
    val correctIndex: Int,
    val explanation: String,
)
