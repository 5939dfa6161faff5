/*
 * Builds the coach top bar's new-conversation action, which only asks for confirmation by setting
 * showResetConfirmState and does not clear the history itself.
 */
package app.tordafen.ui.coach

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import app.tordafen.data.api.CoachMessageDto

class TopBarActions(
    private val showResetConfirmState: androidx.compose.runtime.MutableState<Boolean>,
    private val historyState: androidx.compose.runtime.MutableState<List<CoachMessageDto>>,
    private val sendingState: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable operator fun invoke(scope: RowScope) {
        IconButton(
            onClick = { showResetConfirmState.value = true },
            enabled = historyState.value.size > 1 && !sendingState.value,
        ) { NewConversationIcon(historyState).invoke() }
    }
}
