/*
 * Serializable payload holding a letter's title and body, both required.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateLetterDto(
    val title: String,
    val body: String,
)
