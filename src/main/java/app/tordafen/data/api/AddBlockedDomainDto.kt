package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AddBlockedDomainDto(val domain: String)
