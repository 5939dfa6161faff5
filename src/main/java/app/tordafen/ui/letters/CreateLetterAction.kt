/*
 * Creates a letter through the API. On success it hides the create form and reloads the list. Any
 * thrown failure is stored as the screen's error message.
 */
package app.tordafen.ui.letters

import androidx.compose.runtime.MutableState
import app.tordafen.data.api.CreateLetterDto
import app.tordafen.data.api.FutureLetterDto
import app.tordafen.data.api.TordaFenApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun createLetterAction(
    api: TordaFenApi,
    title: String,
    body: String,
    showCreate: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    letters: MutableState<List<FutureLetterDto>>,
) {
    // A thrown exception is kept in the result instead of escaping, so its message can reach the
    // error state below.
    val result = runCatching { api.lettersCreate(CreateLetterDto(title, body)) }
    val created = result.getOrNull()
    if (created != null) {
        showCreate.setShowCreate(false)
        reloadLetters(scope, loading, error, api, letters)
    }
    val failure = result.exceptionOrNull()
    if (failure != null) {
        setLettersError(error, failure.message)
    }
}
