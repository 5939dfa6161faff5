/*
 * Serializable payload carrying a guardian name, phone string and cooldown-override flag; an
 * omitted flag decodes as false.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class InvitePartnerDto(
    val guardianName: String,
    val guardianPhoneE164: String,
    val canOverrideCooldown: Boolean = false,
)
