/*
 * Holds one serializable letter record; when the JSON omits isActive, decoding defaults it to
 * true.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FutureLetterDto(
    val id: String,
    val title: String,
    val body: String,
    val isActive: Boolean = true,
    val createdAt: String,
)
