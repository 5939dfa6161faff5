/*
 * Serializable payload whose single integer quizChoice is optional and defaults to null when
 * omitted.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CompleteLessonDto(val quizChoice: Int? = null)
