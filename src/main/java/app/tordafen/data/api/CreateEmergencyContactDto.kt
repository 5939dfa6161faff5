/*
 * Serializable emergency contact payload; relation is optional and priority defaults to zero.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateEmergencyContactDto(
    val name: String,
    val phoneE164: String,
    val relation: String? = null,
    val priority: Int = 0,
)
