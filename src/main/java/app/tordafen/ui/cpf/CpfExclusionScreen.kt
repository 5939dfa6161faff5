/*
 * Shows the user's federal CPF self-exclusion status and lets them record the term they chose on
 * the government system. Status is fetched on entry into a remembered state that drives both the
 * status card and whether the duration form appears. reload() serves both the first load and the
 * refresh after a successful registration, so the card turns active and the form disappears once
 * the server reports it. Errors from either call go to one shared error line above the card.
 */
package app.tordafen.ui.cpf

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.tordafen.data.api.ActivateCpfExclusionDto
import app.tordafen.data.api.CpfExclusionStatusDto
import app.tordafen.data.api.RetrofitClient
import app.tordafen.ui.community.NavigationIconContent
import app.tordafen.ui.theme.blood
import app.tordafen.ui.theme.money
import app.tordafen.ui.theme.paper
import kotlinx.coroutines.launch

internal val INK = Color(0xFF12110F)
internal val MUTED = Color(0xFF78716C)

/** The federal self-exclusion, step by step. */
private val STEPS = listOf(
    "Entre no gov.br com sua conta (nível prata ou ouro).",
    "Abra o SIGAP, o sistema de apostas do Ministério da Fazenda, e escolha \"Autoexclusão\".",
    "Escolha o prazo: de 1 a 12 meses ou por tempo indeterminado.",
    "Confirme. Todas as bets autorizadas passam a recusar o seu CPF.",
    "Volte aqui e registre o prazo escolhido pra acompanhar.",
)

/** Durations offered: months, or null for an indefinite exclusion. */
private val DURATIONS = listOf(1, 3, 6, 12, null)

@Composable
fun CpfExclusionScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered, so the client is built once per composition, not on every recomposition.
    val api = remember { RetrofitClient.api(context) }
    var status by remember { mutableStateOf<CpfExclusionStatusDto?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Preselects 6 months; null stands for the indefinite choice, the same encoding DURATIONS
    // uses.
    var months by remember { mutableStateOf<Int?>(6) }
    var saving by remember { mutableStateOf(false) }

    // Launches in the screen's scope and returns at once. Success clears any earlier error, while
    // failure keeps the last status, so a failed refresh does not send the card back to loading.
    fun reload() = scope.launch {
        runCatching { api.cpfExclusionStatus() }
            .onSuccess { status = it; error = null }
            .onFailure { error = it.message ?: "Erro ao carregar o status" }
    }
    // Runs once when the screen enters composition.
    LaunchedEffect(Unit) { reload() }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Bloquear CPF", fontWeight = FontWeight.ExtraBold) }, navigationIcon = { NavigationIconContent(onBack)() }) },
        containerColor = paper,
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            error?.let { Text(it, color = blood, fontSize = 13.sp) }
            // A local copy is needed because a delegated var cannot be smart-cast; s holds one
            // stable snapshot for the null and active checks below.
            val s = status
            Surface(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), color = if (s?.active == true) money.copy(alpha = 0.1f) else Color.White) {
                when {
                    // Null means no load has succeeded yet, so after a failed first load the card
                    // keeps saying it is loading while the error shows above.
                    s == null -> Text("Carregando…", Modifier.padding(20.dp), color = MUTED)
                    s.active -> Column(Modifier.padding(20.dp)) {
                        Text("CPF bloqueado", color = money, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text(
                            s.expiresAt?.let { "Até ${it.take(10)} (${s.months} meses)" } ?: "Por tempo indeterminado",
                            color = MUTED, fontSize = 13.sp,
                        )
                    }
                    else -> CpfExclusionStatusCard(s)
                }
            }
            Text("SIGAP — BLOQUEIO FEDERAL", color = MUTED, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            STEPS.forEachIndexed { i, step -> Text("${i + 1}. $step", color = INK, fontSize = 14.sp) }
            // The form shows only once a status has loaded and it is not active.
            if (s != null && !s.active) {
                Text("Prazo escolhido no SIGAP", color = MUTED, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    DURATIONS.forEach { m ->
                        FilterChip(months == m, { months = m }, label = { Text(m?.let { "$it m" } ?: "Sempre", fontSize = 12.sp) })
                    }
                }
                Button(
                    onClick = {
                        saving = true
                        scope.launch {
                            // The type follows months: null sends INDEFINITE with null months, and
                            // 3 sends TEMPORARY with 3.
                            runCatching { api.cpfExclusionActivate(ActivateCpfExclusionDto(if (months == null) "INDEFINITE" else "TEMPORARY", months)) }
                                .onSuccess { reload() }.onFailure { error = it.message ?: "Erro ao registrar" }
                            // saving is reset after success or failure, so the button comes back.
                            // On success this happens without waiting for the reload, which runs
                            // in its own coroutine.
                            saving = false
                        }
                    },
                    enabled = !saving,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = money),
                ) { ConfirmButtonLabel(saving) }
            }
        }
    }
}
