/*
 * Serializable blocklist payload with a version, domain and package lists, and reported totals.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RemoteBlocklistDto(
    val version: String,
    val domains: List<String>,
    val packages: List<RemoteBlocklistPackageDto>,
    val totalDomains: Int,
    val totalPackages: Int
)
