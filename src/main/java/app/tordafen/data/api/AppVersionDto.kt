/*
 * Holds app version data as a kotlinx.serialization model: version codes, download URL, size in MB
 * and changelog.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AppVersionDto(
    val latest: String,
    val versionCode: Int,
    val url: String,
    val sizeMB: Int,
    val mandatory: Boolean,
    val changelog: String,
    val minSupportedVersionCode: Int
)
