package app.tordafen.data.api

import kotlinx.serialization.Serializable

/** The exclusion to register; the response echoes type and months. */
@Serializable
data class ActivateCpfExclusionDto(
    val type: String,
    val months: Int? = null,
)
