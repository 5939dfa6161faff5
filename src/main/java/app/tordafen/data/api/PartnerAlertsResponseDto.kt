/*
 * Wraps the list of alert entries; items has no default, so decoding requires it.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PartnerAlertsResponseDto(
    val items: List<PartnerAlertLogDto>,
)
