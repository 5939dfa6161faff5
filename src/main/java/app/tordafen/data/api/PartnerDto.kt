/*
 * Serializable partner record: when it is decoded, fields with defaults may be absent, but id,
 * names, phone, status and invitedAt are required.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable data class PartnerDto(
    val id: String,
    val guardianName: String,
    val guardianPhoneE164: String,
    val canOverrideCooldown: Boolean = false,
    val receivesAttemptAlerts: Boolean = true,
    val receivesRelapseAlerts: Boolean = true,
    val status: String,
    val invitedAt: String,
    val acceptedAt: String? = null
)
