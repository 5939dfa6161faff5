/*
 * Serializable record pairing a package name with its display name.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RemoteBlocklistPackageDto(
    val packageName: String,
    val displayName: String
)
