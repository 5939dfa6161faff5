/*
 * Shows the confirm button's label in white extra-bold text, switching to a saving message while
 * saving is true.
 */
package app.tordafen.ui.cpf

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.ConfirmButtonLabel(saving: Boolean) {
    Text(
        if (saving) "Salvando..." else "Confirmar registro",
        color = Color.White,
        fontWeight = FontWeight.ExtraBold
    )
}
