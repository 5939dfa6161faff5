/*
 * Decodes one partner alert log entry; missing partnerId, guardianName or target become null.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PartnerAlertLogDto(
    val id: String,
    val partnerId: String? = null,
    val guardianName: String? = null,
    val target: String? = null,
    val channel: String,
    val createdAt: String,
)
