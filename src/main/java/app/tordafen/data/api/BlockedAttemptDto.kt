/*
 * Plain serializable record of three required strings: target, source, at.
 */
package app.tordafen.data.api

@kotlinx.serialization.Serializable
data class BlockedAttemptDto(
    val target: String,
    val source: String,
    val at: String,
)
