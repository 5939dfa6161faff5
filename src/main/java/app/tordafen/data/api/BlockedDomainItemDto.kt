package app.tordafen.data.api

// ── Gestión de bloqueos ──────────────────────────────────────────────────────

@kotlinx.serialization.Serializable
data class BlockedDomainItemDto(
    val id: String,
    val domain: String,
    val source: String,
    val createdAt: String,
)
