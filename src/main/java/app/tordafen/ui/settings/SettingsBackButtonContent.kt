/*
 * Wraps a back-arrow icon button whose tap calls the onBack callback given at construction; the
 * auto-mirrored arrow flips in right-to-left layouts, and its muted tint matches the settings
 * rows.
 */
package app.tordafen.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class SettingsBackButtonContent(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Voltar",
                tint = MUTED)
        }
    }
}
