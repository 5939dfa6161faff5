/*
 * Carries basic user identity fields, with a serializer generated by kotlinx.serialization.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    val id: String,
    val email: String,
    val displayName: String,
)
