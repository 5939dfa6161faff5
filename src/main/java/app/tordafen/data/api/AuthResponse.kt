package app.tordafen.data.api

// ── Auth ──────────────────────────────────────────────────────────────────────

@kotlinx.serialization.Serializable
data class AuthResponse(val user: UserDto, val token: String)
