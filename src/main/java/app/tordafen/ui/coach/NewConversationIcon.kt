/*
 * Draws the new-conversation refresh icon, tinted by how long the shared message history is.
 */
package app.tordafen.ui.coach

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import app.tordafen.data.api.CoachMessageDto

class NewConversationIcon(private val historyState: androidx.compose.runtime.MutableState<List<CoachMessageDto>>) {
    @Composable operator fun invoke() {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = "Nova conversa",
            tint = if (historyState.value.size > 1) COACH_TEXT else MUTED,
        )
    }
}
