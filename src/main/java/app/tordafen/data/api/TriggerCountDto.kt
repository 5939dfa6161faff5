/*
 * Serializable record pairing a trigger string with an integer count.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TriggerCountDto(val trigger: String, val count: Int)
