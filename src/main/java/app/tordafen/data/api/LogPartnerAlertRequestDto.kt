/*
 * Serializable request body whose three fields are all optional and default to null.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LogPartnerAlertRequestDto(
    val partnerId: String? = null,
    val target: String? = null,
    val channel: String? = null
)
