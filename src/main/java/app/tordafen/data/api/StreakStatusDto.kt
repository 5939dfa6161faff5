package app.tordafen.data.api

import kotlinx.serialization.Serializable

// ─── Streak freeze tokens ─────────────────────────────────────────────────────

@Serializable
data class StreakStatusDto(
    val freezesAvailable: Int,
    val grantedAt: String? = null,
    val nextGrantAt: String,
)
