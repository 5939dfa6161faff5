/*
 * Serializable deposit payload: amount in integer cents, source defaults to MANUAL.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateDepositDto(val amountCents: Int, val note: String? = null, val source: String = "MANUAL")
