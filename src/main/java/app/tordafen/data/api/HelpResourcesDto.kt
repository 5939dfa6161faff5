package app.tordafen.data.api

import kotlinx.serialization.Serializable

/** Help lines, as help/resources and help/crisis return them. */
@Serializable
data class HelpResourcesDto(
    val lines: List<HelpLineDto>,
)

/** One help line: a name, and a phone number or a site to open. */
@Serializable
data class HelpLineDto(
    val name: String,
    val phone: String? = null,
    val url: String? = null,
)
