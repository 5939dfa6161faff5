/*
 * Serializable holder of optional title, body and isActive values; a field left out of the input
 * decodes to null.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class UpdateLetterDto(
    val title: String? = null,
    val body: String? = null,
    val isActive: Boolean? = null
)
