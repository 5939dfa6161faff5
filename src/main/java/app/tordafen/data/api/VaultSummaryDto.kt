package app.tordafen.data.api

import kotlinx.serialization.Serializable

// ── Vault ────────────────────────────────────────────

@Serializable
data class VaultSummaryDto(
    val autoSavedCents: Int = 0,
    val manualDepositsCents: Int = 0,
    val totalSavedCents: Int = 0,
    val totalSavedBRL: String = "0.00",
    val investedCents: Int = 0,
    val investedBRL: String = "0.00",
    val investmentBonusCents: Int = 0,
    val investmentBonusBRL: String = "0.00",
    val projectedYearCents: Int = 0,
    val projectedYearBRL: String = "0.00",
    val currentItem: WhatYouCanBuyItemDto? = null,
    val nextItem: WhatYouCanBuyItemDto? = null,
    val progressToNext: Int = 0,
    val detectedTransactionsCount: Int = 0,
    val detectedTransactionsTotalCents: Int = 0,
    val recentDeposits: List<VaultDepositDto> = emptyList(),
)
