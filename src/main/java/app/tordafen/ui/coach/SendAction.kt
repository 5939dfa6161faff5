/*
 * Wraps the coach send step as a plain function object, so it can be handed to a click handler.
 */
package app.tordafen.ui.coach

import app.tordafen.data.api.CoachMessageDto
import app.tordafen.data.api.TordaFenApi
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the MutableState containers rather than their values, so each invoke forwards the input,
 * flags and history as they stand at that moment.
 */
class SendAction(
    private val scope: CoroutineScope,
    private val inputState: androidx.compose.runtime.MutableState<String>,
    private val sendingState: androidx.compose.runtime.MutableState<Boolean>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
    private val historyState: androidx.compose.runtime.MutableState<List<CoachMessageDto>>,
    private val api: TordaFenApi,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
) : () -> Unit {
    override fun invoke() {
        sendMessage(scope, inputState, sendingState, errorState, historyState, api, listState)
    }
}
