/*
 * Shows either a small progress spinner or a send icon, depending on whether a message is being
 * sent.
 */
package app.tordafen.ui.coach

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Typed as a composable lambda so it can be passed where slot content is expected; it is visible
 * only in this file.
 */
private class SendIndicator(private val sendingState: androidx.compose.runtime.MutableState<Boolean>) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Reading sendingState.value during composition makes this switch redraw whenever the flag
        // flips.
        if (sendingState.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = USER_TEXT,
                strokeWidth = 2.dp,
            )
        } else {
            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Enviar")
        }
    }
}
