/*
 * Draws the deposit save label: a small white progress spinner while a submission runs, otherwise
 * the bold text "Salvar".
 */
package app.tordafen.ui.cofre

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.AddDepositSubmitLabel(submitting: Boolean) {
    if (submitting) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Text("Salvar", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
