/*
 * Shows a diary of panic events: on first composition it fetches summary stats and the event
 * history from the API, then renders both in one scrolling list. TriggerDiaryScreen holds four
 * pieces of state (stats, events, loading, error), and reload fills them from two network calls
 * made one after the other. InsightsCard turns the stats into three metrics plus up to five top
 * triggers using MetricCol. EventCard renders each event through moodEmoji and formatWhen. Until
 * something has loaded, a spinner replaces the list; errors and the empty notice appear inline
 * above the records.
 */
package app.tordafen.ui.diary

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.tordafen.data.api.PanicEventDto
import app.tordafen.data.api.PanicStatsDto
import app.tordafen.data.api.RetrofitClient

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.launch

// ─── Palette ──────────────────────────────────────────────────────────────────
private val BG     = Color(0xFFF5F3F0)
private val DANGER = Color(0xFFDC2626)
private val GREEN  = Color(0xFF1B5E20)

/**
 * Used only by formatWhen. It gives day/month and 24-hour time with no year, so events from
 * different years can show the same text.
 */
private val displayFmt = DateTimeFormatter.ofPattern("dd/MM HH:mm", Locale("pt", "BR"))

// ─── Screen ───────────────────────────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TriggerDiaryScreen(
    onBack: () -> Unit,
    onCbtChallenge: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept in remember so recomposition reuses one API instance instead of building a new one each
    // frame.
    val api = remember { RetrofitClient.api(context) }

    // These values survive recomposition but not leaving the screen. reload writes them and the
    // layout below reads them to choose between spinner, error, empty notice and list.
    var stats by remember { mutableStateOf<PanicStatsDto?>(null) }
    var events by remember { mutableStateOf<List<PanicEventDto>>(emptyList()) }
    // Starts true so the first frame shows the spinner, not the empty notice that would otherwise
    // appear before any fetch.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Local function, so it can reach the state above. Both the first load and the retry button
    // call it, and each call starts a new coroutine in the screen's scope.
    fun reload() {
        scope.launch {
            loading = true
            // error is cleared only when the stats call succeeds. A failure in either call
            // overwrites error with its message and leaves the other call's result as it was.
            runCatching { stats = api.panicStats(); error = null }
                .onFailure { error = it.message }
            // Sorts descending by comparing the triggeredAt strings. Newest comes first as long as
            // every timestamp uses the same ISO format.
            runCatching { events = api.panicHistory().sortedByDescending { it.triggeredAt } }
                .onFailure { error = it.message }
            // Reached whether or not either call failed, because runCatching swallows the
            // exceptions. The spinner cannot get stuck.
            loading = false
        }
    }

    // The Unit key makes this run once when the screen enters composition. It does not run again
    // on recomposition.
    LaunchedEffect(Unit) { reload() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("DIÁRIO DE GATILHOS", fontWeight = FontWeight.Bold, fontSize = 14.sp, letterSpacing = 1.5.sp) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = INK) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BG, titleContentColor = INK)
            )
        },
        containerColor = BG
    ) { padding ->
        if (loading && events.isEmpty()) {
            // Shown only while loading with no events. A retry while records are already on screen
            // keeps the list visible.
            Box(Modifier.padding(padding).fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = INK)
            }
        } else {
            LazyColumn(
                modifier = Modifier.padding(padding).padding(horizontal = 20.dp).fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item { Spacer(Modifier.height(4.dp)) }
                item {
                    Text(
                        "\"Entender para vencer\" — toda fissura é identificada, nomeada e desarmada.",
                        color = MUTED, fontSize = 12.sp
                    )
                }
                item {
                    Surface(
                        onClick = onCbtChallenge,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(20.dp),
                        color = INK
                    ) {
                        Text(
                            "Desafiar um pensamento",
                            modifier = Modifier.padding(16.dp),
                            color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold
                        )
                    }
                }
                // stats is still null until the first call succeeds. InsightsCard then shows its
                // default values instead of hiding.
                item { InsightsCard(stats) }
                // The error and retry button appear only while there are no events. Once history
                // has loaded, a later stats failure stays hidden.
                if (error != null && events.isEmpty()) {
                    item {
                        Column {
                            Text(error.orEmpty(), color = DANGER, fontSize = 12.sp)
                            TextButton(onClick = { reload() }) { Text("Tentar novamente", color = INK) }
                        }
                    }
                }
                // Waits for loading to finish so the notice does not flash during the first fetch.
                if (events.isEmpty() && !loading) {
                    item {
                        Text(
                            "Nenhum gatilho registrado ainda. Quando ocorrer uma fissura, use o botão de pânico e registre aqui o que aconteceu.",
                            color = MUTED, fontSize = 12.sp, modifier = Modifier.padding(vertical = 8.dp)
                        )
                    }
                }
                item {
                    // The count is events.size, so it reads 0 both before loading and after a
                    // failed history call.
                    Text(
                        "REGISTROS (${events.size})",
                        color = MUTED, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 2.sp, modifier = Modifier.padding(top = 6.dp)
                    )
                }
                // LazyColumn requires distinct keys, so event ids must be unique within the list.
                // The keys also keep item state attached to the right event when the list
                // re-sorts.
                items(events, key = { it.id }) { EventCard(it) }
                item { Spacer(Modifier.height(32.dp)) }
            }
        }
    }
}

// ─── Insights ─────────────────────────────────────────────────────────────────
@Composable
private fun InsightsCard(stats: PanicStatsDto?) {
    // Falls back to a fresh PanicStatsDto() so the card always renders. This relies on that DTO
    // having defaults for every field.
    val s = stats ?: PanicStatsDto()
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
        shadowElevation = 2.dp
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Text("INSIGHTS", color = ACCENT, fontSize = 11.sp,
                fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp)
            Spacer(Modifier.height(10.dp))
            Row(modifier = Modifier.fillMaxWidth()) {
                MetricCol(s.total.toString(),            "fissuras", Modifier.weight(1f))
                // The colour thresholds are checked top-down: 70 or above gives ACCENT, 40 to 69
                // gives amber, and anything lower gives DANGER. For example, 55 shows amber and 39
                // shows DANGER.
                MetricCol("${s.resistanceRate}%",        "resistidas", Modifier.weight(1f),
                    color = when {
                        s.resistanceRate >= 70 -> ACCENT
                        s.resistanceRate >= 40 -> Color(0xFFFFC107)
                        else -> DANGER
                    }
                )
                // A null peakHour shows a dash; a value of 14 shows "14h".
                MetricCol(s.peakHour?.let { "${it}h" } ?: "—", "hora de pico", Modifier.weight(1f))
            }
            if (s.topTriggers.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))
                HorizontalDivider(color = MUTED.copy(alpha = 0.2f))
                Spacer(Modifier.height(12.dp))
                Text("Gatilhos mais comuns", color = MUTED, fontSize = 11.sp,
                    fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                Spacer(Modifier.height(6.dp))
                // Shows at most five entries in the order the API returned them. No sorting by
                // count happens here.
                s.topTriggers.take(5).forEach { t ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(t.trigger, modifier = Modifier.weight(1f), color = INK, fontSize = 13.sp)
                        Text(t.count.toString(), color = ACCENT, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

@Composable
private fun MetricCol(value: String, label: String, modifier: Modifier = Modifier, color: Color = ACCENT) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = color, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 22.sp)
        Spacer(Modifier.height(2.dp))
        Text(label, color = MUTED, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}



// ─── Event card ───────────────────────────────────────────────────────────────
@Composable
private fun EventCard(e: PanicEventDto) {
    // Maps each known resolution code to a label and a pill colour. A null or unrecognised code
    // falls into the "em aberto" case instead of failing.
    val (resLabel, resColor) = when (e.resolution) {
        "RESISTED"       -> "✅ Resistiu"        to GREEN
        "CALLED_PARTNER" -> "📞 Chamou padrinho" to GREEN
        "CALLED_HOTLINE" -> "📞 Linha de apoio"  to GREEN
        "RELAPSED"       -> "❌ Recaída"         to DANGER
        "ABANDONED"      -> "↩️ Abandonado"      to MUTED
        else             -> "⏳ Em aberto"        to MUTED
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
        shadowElevation = 2.dp
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    formatWhen(e.triggeredAt),
                    color = MUTED, fontSize = 12.sp, fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.weight(1f))
                Surface(shape = RoundedCornerShape(20.dp), color = resColor) {
                    Text(
                        resLabel,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold
                    )
                }
            }
            val trigger = e.trigger
            // Copied into a local val so the smart cast to non-null works for the Text call. Null
            // or whitespace-only triggers are skipped.
            if (!trigger.isNullOrBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(trigger, color = INK, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            }
            // Meta (humor + local)
            val meta = buildList {
                // Each part is added only if present, and the parts are joined with " · ". With no
                // mood and no location the string is empty and the row below is skipped.
                e.mood?.let { add(moodEmoji(it)) }
                if (!e.location.isNullOrBlank()) add("📍 ${e.location}")
            }.joinToString(" · ")
            if (meta.isNotEmpty()) {
                Spacer(Modifier.height(2.dp))
                Text(meta, color = MUTED, fontSize = 12.sp)
            }
            // Blank notes are skipped, so an empty pair of quotes never renders.
            if (!e.note.isNullOrBlank()) {
                Spacer(Modifier.height(6.dp))
                Text("\"${e.note}\"", color = INK.copy(alpha = 0.75f), fontSize = 12.sp,
                    fontStyle = androidx.compose.ui.text.font.FontStyle.Italic)
            }
        }
    }
}

/**
 * Values outside 1–5 are clamped before matching, so 0 shows as level 1 and 9 shows as level 5.
 */
private fun moodEmoji(m: Int) = when (m.coerceIn(1, 5)) {
    1 -> "😣 muito mal"
    2 -> "😕 mal"
    3 -> "😐 ok"
    4 -> "🙂 bem"
    5 -> "😄 ótimo"
    else -> ""
}

/**
 * Turns an ISO-8601 instant into local wall-clock time in the device's default zone. Any text that
 * Instant.parse rejects is returned unchanged, so a malformed timestamp still appears on the card.
 */
private fun formatWhen(iso: String): String =
    runCatching {
        val inst = Instant.parse(iso)
        LocalDateTime.ofInstant(inst, ZoneId.systemDefault()).format(displayFmt)
    }.getOrElse { iso }
