/*
 * Serializable email and password pair; both are required, so decoding fails if either is missing.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginDto(val email: String, val password: String)
