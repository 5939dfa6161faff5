/*
 * Serializable payload whose trigger, mood and location all default to null.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TriggerPanicDto(
    val trigger: String? = null,
    val mood: Int? = null,
    val location: String? = null,
)
