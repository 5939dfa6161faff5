/*
 * Renders the About section as three rows with faint dividers between them: a fixed version label,
 * then privacy-policy and terms rows that each open their web address with an ACTION_VIEW intent
 * started on the supplied context. The rows come from an invoke extension on ColumnScope, so the
 * caller places them inside its own Column.
 */
package app.tordafen.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

internal class SettingsAboutRows(
    private val context: Context,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The version name and code are literal strings, not read from the package info, so they
        // must be updated by hand for each release.
        SettingsItem(Icons.Default.Info, "Versão", "0.17.1 (42)")
        HorizontalDivider(color = MUTED.copy(alpha = 0.2f))
        SettingsItem(
            icon = Icons.Default.Policy,
            title = "Política de privacidade",
            subtitle = "guardapp.example/privacidade",
            onClick = {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://guardapp.example/privacidade"))
                context.startActivity(intent)
            }
        )
        HorizontalDivider(color = MUTED.copy(alpha = 0.2f))
        SettingsItem(
            icon = Icons.Default.Description,
            title = "Termos de uso",
            subtitle = "guardapp.example/termos",
            onClick = {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://guardapp.example/termos"))
                context.startActivity(intent)
            }
        )
    }
}
