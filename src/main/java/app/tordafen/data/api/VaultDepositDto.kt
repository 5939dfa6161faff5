package app.tordafen.data.api

import kotlinx.serialization.Serializable

/** A vault deposit. */
@Serializable
data class VaultDepositDto(
    val id: String,
    val amountCents: Int,
    val source: String,
    val note: String? = null,
    val createdAt: String,
)
