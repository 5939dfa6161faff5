/*
 * Serializable page of vault deposits that holds the listed items and a separately supplied total
 * count.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class VaultDepositsPageDto(val items: List<VaultDepositDto>, val total: Int)
