/*
 * Renders one post as a card in a lazy list and connects its actions to the API and shared state.
 * Heart and delete launch API calls in the given scope and change posts only when the call
 * succeeds, while report just stores the post in reportingPost. The card reads its post from items
 * by index, but every change is written to posts.
 */
package app.tordafen.ui.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.tordafen.data.api.CommunityPostDto
import app.tordafen.data.api.TordaFenApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PostItemContent(
    private val items: List<CommunityPostDto>,
    private val scope: CoroutineScope,
    private val api: TordaFenApi,
    private val posts: MutableState<List<CommunityPostDto>>,
    private val reportingPost: MutableState<CommunityPostDto?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val dto = items[index]
        // Delete is offered only for own posts, and report only for other people's posts.
        PostCard(dto, onHeart = {
            scope.launch {
                // runCatching swallows a failed call, so the heart count stays unchanged.
                runCatching { api.communityHeart(dto.id) }.onSuccess { h ->
                    posts.value = posts.value.map {
                        if (it.id == dto.id) it.copy(
                            heartsCount = h.heartsCount,
                            heartedByMe = h.heartedByMe,
                        ) else it
                    }
                }
            }
        }, onDelete = if (dto.mine) {
            {
                scope.launch {
                    // The post is removed locally only once the server has deleted it.
                    runCatching { api.communityDeletePost(dto.id) }
                        .onSuccess { posts.value = posts.value.filter { it.id != dto.id } }
                }
            }
        } else {
            null
        }, onReport = if (!dto.mine) {
            { reportingPost.value = dto }
        } else {
            null
        })
    }
}
