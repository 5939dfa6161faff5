/*
 * Serializable lesson summary with no defaults, so every field must be present to decode; status
 * stays raw text.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LessonItemDto(
    val day: Int,
    val title: String,
    val category: String,
    val emoji: String,
    val estimatedMinutes: Int,
    val status: String,
)
