/*
 * Serializable checkout request whose only field is the plan string.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutRequest(
    val plan: String,
)
