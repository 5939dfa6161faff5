/*
 * Draws the letter card for each lazy-list index and wires up its delete action. The delete runs
 * in the given coroutine scope. On success the list reloads through the shared loading, error and
 * letters states, and a thrown failure goes into the error state.
 */
package app.tordafen.ui.letters

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.tordafen.data.api.FutureLetterDto
import app.tordafen.data.api.TordaFenApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LettersItemContent(
    private val items: List<FutureLetterDto>,
    private val scope: CoroutineScope,
    private val api: TordaFenApi,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val letters: MutableState<List<FutureLetterDto>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val dto = items[index]
        LetterCard(
            dto = dto,
            onDelete = {
                scope.launch {
                    // The id comes from the item captured when the card was composed, so the
                    // delete targets that letter.
                    val result = runCatching { api.lettersDelete(dto.id) }
                    val deleted = result.getOrNull()
                    if (deleted != null) {
                        reloadLetters(scope, loading, error, api, letters)
                    }
                    val failure = result.exceptionOrNull()
                    if (failure != null) {
                        setLettersError(error, failure.message)
                    }
                }
            },
        )
    }
}
