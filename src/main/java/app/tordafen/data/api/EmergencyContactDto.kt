/*
 * Serializable emergency contact; missing relation and priority decode as null and 0.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class EmergencyContactDto(
    val id: String,
    val name: String,
    val phoneE164: String,
    val relation: String? = null,
    val priority: Int = 0
)
