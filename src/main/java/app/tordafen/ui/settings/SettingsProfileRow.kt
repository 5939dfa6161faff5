/*
 * Shows the profile as a single settings row, reading name and email from observed State so the
 * row recomposes when they change; a null name shows "Usuário" and a null email gives an empty
 * subtitle.
 */
package app.tordafen.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class SettingsProfileRow(
    private val name: State<String?>,
    private val email: State<String?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        SettingsItem(
            Icons.Default.Person,
            name.value ?: "Usuário",
            email.value ?: ""
        )
    }
}
