/*
 * Serializable holder for a single token string under the key "token".
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RefreshTokenResponse(
    val token: String
)
