/*
 * Builds a padded card body with a title and a hint line, both chosen from the status's expired
 * flag. An expired status asks for renewal; otherwise the card reports the CPF as not blocked.
 */
package app.tordafen.ui.cpf

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.tordafen.data.api.CpfExclusionStatusDto

// ───────── Status card ─────────

@Composable
internal fun CpfExclusionStatusCard(status: CpfExclusionStatusDto) {
    Column(Modifier.padding(20.dp)) {
        // No other status field is read, so a false expired flag always yields the not-blocked
        // wording.
        Text(
            text = if (status.expired) "Sua exclusão expirou" else "CPF não bloqueado",
            color = INK, fontSize = 16.sp, fontWeight = FontWeight.Bold
        )
        // The 4dp top padding separates the hint from the bold title.
        Text(
            text = if (status.expired) "Renove agora seguindo o passo a passo abaixo."
            else "Siga o passo a passo abaixo pra bloquear.",
            modifier = Modifier.padding(top = 4.dp),
            color = MUTED, fontSize = 13.sp
        )
    }
}
