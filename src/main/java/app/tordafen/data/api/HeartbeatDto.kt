/*
 * Holds a serializable device heartbeat payload where only deviceId is required and every other
 * field defaults to null.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatDto(
    val deviceId: String,
    val pushToken: String? = null,
    val protectionOn: Boolean? = null,
    val appVersion: String? = null,
    val platform: String? = null,
    val timezone: String? = null,
)
