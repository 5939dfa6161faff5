/*
 * Serializable payload of email, password and display name, with phone optional, defaulting to
 * null.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RegisterDto(
    val email: String,
    val password: String,
    val displayName: String,
    val phone: String? = null
)
