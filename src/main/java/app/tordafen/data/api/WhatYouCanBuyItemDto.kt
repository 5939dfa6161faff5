/*
 * Serializable item that pairs an amount in integer cents with a text label and an emoji.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class WhatYouCanBuyItemDto(
    val amountCents: Int,
    val label: String,
    val emoji: String,
)
