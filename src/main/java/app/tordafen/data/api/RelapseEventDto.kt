/*
 * Serializable relapse record; amountCents and trigger default to null when absent from input.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RelapseEventDto(
    val id: String,
    val occurredAt: String,
    val severity: String,
    val amountCents: Int? = null,
    val trigger: String? = null,
)
