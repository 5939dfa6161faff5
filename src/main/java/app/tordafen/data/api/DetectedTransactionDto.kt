/*
 * Describes a detected transaction for serialization, with the amount held as whole cents.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

/**
 * Only description must be present when decoding; any omitted optional field decodes as null.
 */
@Serializable
data class DetectedTransactionDto(
    val amountCents: Int? = null,
    val bankPackageName: String? = null,
    val bankDisplayName: String? = null,
    val description: String,
    val matchedKeyword: String? = null,
)
