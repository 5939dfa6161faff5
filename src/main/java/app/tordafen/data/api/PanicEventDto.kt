/*
 * Holds one panic event as a kotlinx.serialization data class.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

/**
 * Only id and triggeredAt must be present when decoding; any omitted field becomes null.
 */
@Serializable
data class PanicEventDto(
    val id: String,
    val triggeredAt: String,
    val resolution: String? = null,
    val resolvedAt: String? = null,
    val trigger: String? = null,
    val mood: Int? = null,
    val location: String? = null,
    val note: String? = null
)
