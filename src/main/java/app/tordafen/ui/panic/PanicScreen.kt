/*
 * Runs the panic flow: choosing a trigger chip and then tapping a mood records a panic event
 * through the API, tool buttons open exercises or other screens, and an outcome button closes the
 * event on the server. The screen's eventId and the file-level openEventId together keep one event
 * per craving. record creates the event once, resolve clears openEventId on success, and leave
 * clears it before navigating anywhere except the coach. All network work goes through run, which
 * lets one action run at a time and turns any failure into a single error message. The breathing
 * and surfing flags replace the whole screen with an exercise until its onClose resets them.
 */
package app.tordafen.ui.panic

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.tordafen.data.api.HelpLineDto
import app.tordafen.data.api.ResolvePanicDto
import app.tordafen.data.api.RetrofitClient
import app.tordafen.data.api.TriggerPanicDto
import kotlinx.coroutines.launch

/**
 * Palette for this file's widgets: ACCENT marks the tools, GREEN the good outcomes, and DANGER
 * both the error text and the relapse outcome.
 */
private val BG = Color(0xFFF5F3F0)
private val INK = Color(0xFF12110F)
private val ACCENT = Color(0xFFD97706)
private val MUTED = Color(0xFF78716C)
private val GREEN = Color(0xFF1B5E20)
private val DANGER = Color(0xFFDC2626)

/** Mood 1 to 5, as the trigger diary shows it. */
private val MOODS = listOf("😣" to "muito mal", "😕" to "mal", "😐" to "ok", "🙂" to "bem", "😄" to "ótimo")
/**
 * The chosen label is sent as the event's trigger text, exactly as written here. At most one can
 * be selected.
 */
private val TRIGGERS = listOf("Tédio", "Estresse", "Solidão", "Jogo na TV", "Propaganda", "Dinheiro na conta")

/**
 * The open panic event. It outlives the screen only while the coach is open, so coming back from
 * the coach composes this screen again without recording a second event.
 */
private var openEventId: String? = null

/**
 * Opened by the panic button: records the craving (trigger and mood), offers the breathing and
 * urge-surfing exercises, the coach, the emergency contacts and the crisis line, and closes the
 * event with its outcome.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PanicScreen(onBack: () -> Unit, onOpenContacts: () -> Unit, onOpenCoach: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { RetrofitClient.api(ctx) }
    // Starts from the file-level id, so returning from the coach shows the recorded state and
    // hides the trigger and mood pickers.
    var eventId by remember { mutableStateOf(openEventId) }
    var trigger by remember { mutableStateOf<String?>(null) }
    var hotline by remember { mutableStateOf<HelpLineDto?>(null) }
    var breathing by remember { mutableStateOf(false) }
    var surfing by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Fetches the crisis lines when the screen enters composition. A failure is ignored and the
    // hotline button stays hidden. Of the returned lines, only the first one with a phone is kept.
    LaunchedEffect(Unit) {
        runCatching { api.helpCrisis() }.onSuccess { res -> hotline = res.lines.firstOrNull { it.phone != null } }
    }

    // Records the event the first time only; later calls return the same id.
    suspend fun record(mood: Int?): String =
        eventId ?: api.panicTrigger(TriggerPanicDto(trigger, mood)).id.also { eventId = it; openEventId = it }

    // Taps that arrive while an action is running are dropped, not queued. Success clears any
    // earlier error, any exception shows one fixed message, and busy is reset after either
    // outcome.
    fun run(action: suspend () -> Unit) {
        if (busy) return
        busy = true
        scope.launch {
            runCatching { action() }.onSuccess { error = null }.onFailure { error = "Não foi possível registrar. Tente de novo." }
            busy = false
        }
    }

    // An outcome chosen before any mood still records the event first, with a null mood, and then
    // resolves it. openEventId and done are set only when both calls succeed, so after a failed
    // resolve a retry reuses the same recorded id.
    fun resolve(resolution: String) = run {
        api.panicResolve(record(null), ResolvePanicDto(resolution))
        openEventId = null
        done = true
    }

    // Leaving for anything but the coach ends the screen; an unresolved event stays open.
    fun leave(go: () -> Unit) {
        // With openEventId cleared, the next visit to this screen starts a new event, even when
        // this one was never resolved.
        openEventId = null
        go()
    }

    // The early return swaps the screen for the exercise. The state remembered above, including
    // eventId and trigger, is composed before the return and so is still there when the exercise
    // closes.
    if (breathing) return BreathingExercise(onClose = { breathing = false })
    if (surfing) return UrgeSurfingExercise(onClose = { surfing = false })

    Scaffold(
        containerColor = BG,
        topBar = {
            TopAppBar(
                title = { Text("Botão de pânico", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = { leave(onBack) }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar", tint = INK) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BG, titleContentColor = INK),
            )
        },
    ) { pad ->
        Column(
            Modifier.padding(pad).padding(horizontal = 20.dp).fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // After a resolution only the confirmation and the way home show. return@Column skips
            // the pickers, the tools and the outcomes.
            if (done) {
                Spacer(Modifier.height(24.dp))
                Text("Registrado.", color = INK, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                Text("Cada fissura atravessada fica no seu Diário de gatilhos.", color = MUTED, fontSize = 14.sp)
                PanicAction("Voltar ao início", INK) { leave(onBack) }
                return@Column
            }
            Text("Respira. A vontade vem em onda e passa.", color = INK, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            error?.let { Text(it, color = DANGER, fontSize = 13.sp) }
            // The pickers show only until an event exists. A trigger must be picked before the
            // mood, because tapping a mood records the event at once with whatever trigger is
            // selected.
            if (eventId == null) {
                Label("O QUE DISPAROU?")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping the selected chip again clears it: takeIf yields null when that chip
                    // is already the trigger.
                    TRIGGERS.forEach { t ->
                        FilterChip(selected = trigger == t, onClick = { trigger = t.takeIf { trigger != t } }, label = { Text(t) })
                    }
                }
                Label("COMO VOCÊ ESTÁ AGORA?")
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The mood is sent 1-based: index 0 ("muito mal") is sent as 1 and index 4
                    // ("ótimo") as 5.
                    MOODS.forEachIndexed { i, (emoji, label) ->
                        Surface(onClick = { run { record(i + 1) } }, Modifier.weight(1f), shape = RoundedCornerShape(12.dp), color = Color.White) {
                            Column(Modifier.padding(vertical = 8.dp)) {
                                Text(emoji, Modifier.fillMaxWidth(), fontSize = 22.sp, textAlign = TextAlign.Center)
                                Text(label, Modifier.fillMaxWidth(), color = MUTED, fontSize = 10.sp, textAlign = TextAlign.Center)
                            }
                        }
                    }
                }
            } else {
                Text("Fissura registrada. Escolha o que te ajuda agora.", color = MUTED, fontSize = 13.sp)
            }
            Label("FERRAMENTAS")
            PanicAction("🫁 Respiração 4-7-8", ACCENT) { breathing = true }
            PanicAction("🌊 Surfar a onda (90s)", ACCENT) { surfing = true }
            // The coach is the only exit here that bypasses leave. openEventId therefore survives,
            // and the event carries over when the user comes back.
            PanicAction("💬 Conversar com o coach", INK, onOpenCoach)
            PanicAction("👥 Meus contatos de emergência", INK) { leave(onOpenContacts) }
            Label("COMO TERMINOU?")
            PanicAction("✅ Resisti", GREEN) { resolve("RESISTED") }
            PanicAction("📞 Chamei meu padrinho", GREEN) { resolve("CALLED_PARTNER") }
            // Shown only when the crisis fetch returned a line that has a phone.
            hotline?.let { line ->
                PanicAction("📞 Ligar ${line.phone} — ${line.name}", GREEN) {
                    // The dialer launch is wrapped in runCatching, so the outcome is still
                    // recorded if no activity handles ACTION_DIAL. ACTION_DIAL only fills in the
                    // number; it does not place the call.
                    runCatching { ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${line.phone}"))) }
                    resolve("CALLED_HOTLINE")
                }
            }
            PanicAction("❌ Recaí", DANGER) { resolve("RELAPSED") }
            // Leaving through this button records and resolves the event, whereas the back arrow
            // leaves it unresolved.
            PanicAction("↩️ Só quero sair", MUTED) { resolve("ABANDONED") }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Small, letter-spaced heading placed above each group of controls.
 */
@Composable
private fun Label(text: String) {
    Text(text, color = MUTED, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp, modifier = Modifier.padding(top = 6.dp))
}

/**
 * Full-width rounded button with white text on the given colour. Every tool and outcome on the
 * screen uses it.
 */
@Composable
private fun PanicAction(label: String, color: Color, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White),
    ) { Text(label, fontWeight = FontWeight.Bold) }
}
