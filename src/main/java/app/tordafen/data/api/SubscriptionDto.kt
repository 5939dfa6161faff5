package app.tordafen.data.api

import kotlinx.serialization.Serializable

/** Estado de subscrição */
@Serializable
data class SubscriptionDto(
    val status: String,
    val plan: String? = null,
    val trialEndsAt: String? = null,
    val currentPeriodEnd: String? = null,
    val daysRemaining: Int = 0,
    val isActive: Boolean = false,
    val isTrialing: Boolean = false,
    val upgradeRequired: Boolean = false,
    val tier: String = "FREE",
    val blockedSitesCount: Int = 50,
    val totalSitesAvailable: Int = 600,
)
