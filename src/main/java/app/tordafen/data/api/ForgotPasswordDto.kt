/*
 * Serializable payload with one required email field; decoding fails when it is absent.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ForgotPasswordDto(
    val email: String
)
