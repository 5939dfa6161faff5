/*
 * Serializable checkout response carrying one required url string.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutResponse(
    val url: String,
)
