/*
 * Serializable response: id and createdAt are required, and a missing delivered decodes as false.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LogPartnerAlertResponseDto(
    val id: String,
    val createdAt: String,
    val delivered: Boolean = false
)
