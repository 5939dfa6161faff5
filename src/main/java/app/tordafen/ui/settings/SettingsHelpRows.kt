/*
 * Adds two tappable help rows to a settings column, separated by a faint divider. One opens the
 * dialer with a number already filled in, and the other opens a mail app addressed to a fixed
 * recipient.
 */
package app.tordafen.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.SettingsHelpRows(ctx: Context) {
    SettingsItem(Icons.Default.Phone, "CVV — 188", "Linha gratuita 24h, sigilosa", {
        ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:188")))
    })
    HorizontalDivider(color = MUTED.copy(alpha = 0.2f))
    SettingsItem(Icons.Default.Email, "Email Pacto", "ajuda@servico.example", {
        // ACTION_SENDTO with a mailto URI limits the choice to apps that handle email.
        ctx.startActivity(Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:ajuda@servico.example")
        })
    })
}
