/*
 * Serializable result flag; a body lacking ok decodes as true.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ForgotPasswordResponse(
    val ok: Boolean = true
)
