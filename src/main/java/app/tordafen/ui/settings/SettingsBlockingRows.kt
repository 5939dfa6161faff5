/*
 * Builds the content-blocking section: a gambling toggle that is locked on, an adult-content
 * toggle backed by shared state and the adult_block_enabled preference, and a row that passes taps
 * to the caller's blocklist callback. Before it changes anything, the adult toggle's handler reads
 * gamblingBlockEnabled so that at least one category always stays active.
 */
package app.tordafen.ui.settings

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.tordafen.ui.theme.Haptics

internal class SettingsBlockingRows(
    private val context: Context,
    private val view: View,
    private val onCustomBlocklistTap: () -> Unit,
    private val adultBlockEnabled: MutableState<Boolean>,
    private val gamblingBlockEnabled: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The toggle is fixed as checked and disabled, so its empty handler never runs a change,
        // and this class only reads gamblingBlockEnabled, never writes it.
        SettingsToggle(
            icon = Icons.Default.Casino,
            title = "Bloquear apostas",
            subtitle = "Sempre ativo — proteção permanente contra apostas",
            checked = true,
            enabled = false,
            onCheckedChange = { _ -> },
        )
        HorizontalDivider(color = MUTED.copy(alpha = 0.2f))
        SettingsToggle(
            icon = Icons.Default.Block,
            title = "Bloquear conteúdo adulto",
            subtitle = "Bloqueia sites e apps pornográficos",
            checked = adultBlockEnabled.value,
            enabled = true,
            onCheckedChange = { given ->
                // At least one blocking category has to stay active
                if (!given && !gamblingBlockEnabled.value) {
                    Toast.makeText(context, "Pelo menos uma categoria deve estar ativa", Toast.LENGTH_SHORT).show()
                    // Returning before the state update leaves the switch at its old value, so
                    // while gambling blocking is off, an attempt to turn adult blocking off keeps
                    // it on and only shows the toast.
                    return@SettingsToggle
                }
                Haptics.tick(view)
                adultBlockEnabled.value = given
                context.getSharedPreferences("tordafen_prefs", Context.MODE_PRIVATE)
                    .edit().putBoolean("adult_block_enabled", given).apply()
                Toast.makeText(context, if (given) "Bloqueio de conteúdo adulto ativado" else "Bloqueio de conteúdo adulto desativado", Toast.LENGTH_SHORT).show()
            },
        )
        HorizontalDivider(color = MUTED.copy(alpha = 0.2f))
        SettingsItem(
            icon = Icons.Default.AddCircleOutline,
            title = "Meus sites bloqueados",
            subtitle = "Adicione sites que você quer bloquear",
            onClick = onCustomBlocklistTap
        )
    }
}
