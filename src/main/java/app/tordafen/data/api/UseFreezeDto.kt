/*
 * Serializable payload carrying one optional note that defaults to null when absent.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class UseFreezeDto(val note: String? = null)
