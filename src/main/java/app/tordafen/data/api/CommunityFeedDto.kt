/*
 * One serializable feed page: a list of posts plus a nextCursor that becomes null when the payload
 * omits it.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CommunityFeedDto(
    val items: List<CommunityPostDto>,
    val nextCursor: String? = null,
)
