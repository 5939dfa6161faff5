package app.tordafen.data.api

import kotlinx.serialization.Serializable

/**
 * Body enviado ao backend para criar um pagamento no Asaas.
 */
@Serializable
data class AsaasCheckoutRequest(
    val plan: String,
    val method: String = "CREDIT_CARD",
    val coupon: String? = null,
    val cpfCnpj: String? = null,
    val name: String? = null
)
