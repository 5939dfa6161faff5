/*
 * Serializable relapse payload: only severity is required, and every other field defaults to null
 * so callers can omit it.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateRelapseDto(
    val severity: String,
    val amountCents: Int? = null,
    val trigger: String? = null,
    val emotionBefore: String? = null,
    val whatHelped: String? = null,
    val recommitNote: String? = null,
    val useFreezeInstead: Boolean? = null,
)
