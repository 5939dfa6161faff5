/*
 * Serializable payload pairing a created relapse event with two outcome flags.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RelapseCreatedDto(
    val event: RelapseEventDto,
    val usedFreeze: Boolean,
    val streakReset: Boolean,
)
