/*
 * Serializable payload holding a required signal and optional details, which default to null.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ReportRootDto(
    val signal: String,
    val details: String? = null,
)
