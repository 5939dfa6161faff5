/*
 * Serializable payload holding a list of integer answers, in list order.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PgsiSubmitDto(
    val answers: List<Int>
)
