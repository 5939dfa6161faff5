/*
 * Shows a financial roadmap that projects how much money a clean-day streak saves. The screen
 * fetches stats once through the API and writes them into four pieces of Compose state via
 * callbacks passed to loadRoadmap. A spinner shows until loading is set false. After that, a
 * header card shows the streak, the total saved and the daily saving. Below it, a timeline of
 * milestones comes from buildMilestones, which is rebuilt only when the daily saving or the streak
 * changes, followed by a fixed disclaimer note.
 */
package app.tordafen.ui.financial

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.tordafen.data.api.RetrofitClient
import app.tordafen.data.api.TordaFenApi
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.launch

private val BG = Color(0xFFF5F3F0)
private val CARD_BG = Color.White
private val INK = Color(0xFF12110F)
private val ACCENT = Color(0xFFD97706)
private val MUTED = Color(0xFF78716C)
private val GREEN = Color(0xFF4CAF50)
private val RED_DIM = Color(0xFFDC2626)
/**
 * Shared currency formatter for the pt-BR locale, used by every money label on this screen.
 */
private val brlFmt = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))
/**
 * Divides by 100.0, not 100, so the cents are kept: 12345 becomes 123.45 before formatting rather
 * than being truncated to 123.
 */
private fun fmtBrl(cents: Int): String = brlFmt.format(cents / 100.0)

@Composable
fun FinancialRoadmapScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Wrapped in remember so the API client is created once for this composition instead of on
    // every recomposition.
    val api = remember { RetrofitClient.api(context) }

    // These start at zero and loading starts true, so the spinner covers the screen until
    // loadRoadmap reports back; a failed load leaves them at zero.
    var dailySavingCents by remember { mutableIntStateOf(0) }
    var currentStreakDays by remember { mutableIntStateOf(0) }
    var totalSavedCents by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }

    // The Unit key makes the effect run once on entry. The load job belongs to the remembered
    // coroutine scope, so it is cancelled when the screen leaves composition.
    LaunchedEffect(Unit) {
        // Each callback writes one delegated state variable, so loadRoadmap can update the screen
        // without knowing about Compose state.
        scope.launch { loadRoadmap(api, { streak -> currentStreakDays = streak }, { daily -> dailySavingCents = daily }, { saved -> totalSavedCents = saved }, { loading = it }) }
    }

    // Keyed only on the two inputs buildMilestones reads, so a change in totalSavedCents does not
    // rebuild the list.
    val milestones = remember(dailySavingCents, currentStreakDays) {
        buildMilestones(dailySavingCents, currentStreakDays)
    }

    Scaffold(
        containerColor = BG,
        topBar = {
            TopAppBar(
                title = { Text("Roadmap financeiro", fontWeight = FontWeight.ExtraBold, color = INK) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The string is the icon's content description, read by accessibility
                        // services.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar", tint = INK)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BG),
            )
        },
    ) { padding ->
        if (loading) {
            // While loading, only the spinner is drawn, and return@Scaffold skips the timeline
            // entirely.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = ACCENT)
            }
            return@Scaffold
        }

        // The item spacing is zero because the gaps come from explicit Spacer items and from each
        // milestone card's bottom padding, which also keeps the timeline line continuous between
        // rows.
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            // Header card
            item {
                // Header card summarising the three loaded values; it always shows, even when they
                // are still zero after a failed load.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    color = CARD_BG,
                    shadowElevation = 3.dp,
                ) {
                    Column(Modifier.padding(20.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("🗺", fontSize = 28.sp)
                            Spacer(Modifier.width(10.dp))
                            Column {
                                Text("Sua jornada financeira", color = INK, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                Text("Cada dia limpo constrói seu futuro", color = MUTED, fontSize = 12.sp)
                            }
                        }
                        Spacer(Modifier.height(14.dp))
                        // The three stat columns share the width equally through weight(1f), so
                        // long currency strings wrap inside their own third.
                        Row(Modifier.fillMaxWidth()) {
                            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                                // The streak is shown as the raw day count with no formatting.
                                Text("$currentStreakDays", color = ACCENT, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                                Text("Dias limpos", color = MUTED, fontSize = 9.sp, textAlign = TextAlign.Center)
                            }
                            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(fmtBrl(totalSavedCents), color = GREEN, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                                Text("Já economizou", color = MUTED, fontSize = 9.sp, textAlign = TextAlign.Center)
                            }
                            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                                // This is the daily saving from state, not the 5000-cent fallback
                                // that buildMilestones uses when the daily saving is zero, so the
                                // header can show zero while the milestone cards show amounts.
                                Text(fmtBrl(dailySavingCents), color = RED_DIM, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                                Text("Por dia", color = MUTED, fontSize = 9.sp, textAlign = TextAlign.Center)
                            }
                        }
                    }
                }
            }

            item {
                // Gap between the header card and the first milestone.
                Spacer(Modifier.height(20.dp))
            }

            // Milestones timeline
            itemsIndexed(milestones) { index, milestone ->
                MilestoneItem(
                    milestone = milestone,
                    isFirst = index == 0,
                    isLast = index == milestones.lastIndex,
                )
            }

            // Bottom note
            item {
                // Spacer and Surface sit in one item, so the gap scrolls together with the note.
                Spacer(Modifier.height(16.dp))
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = ACCENT.copy(alpha = 0.06f),
                    border = BorderStroke(1.dp, ACCENT.copy(alpha = 0.12f)),
                ) {
                    Text(
                        "Estimativas baseadas no seu plano atual. Valores reais podem variar conforme seus gastos e rendimentos. Use como guia de motivação.",
                        modifier = Modifier.padding(14.dp),
                        color = MUTED,
                        fontSize = 11.sp,
                        lineHeight = 15.sp,
                    )
                }
            }
        }
    }
}

/**
 * Draws one timeline row. A left column holds a dot plus a line down towards the next row, and a
 * card on the right shows the milestone's emoji, title, description, projected amount and, for the
 * current milestone only, a progress bar. Achieved, current and future milestones differ in dot
 * size and colour, card tint, border and line style.
 */
@Composable
private fun MilestoneItem(milestone: FinancialMilestone, isFirst: Boolean, isLast: Boolean) {
    // IntrinsicSize.Min makes the row as tall as its card, so the fillMaxHeight timeline column
    // stretches to the card's height and the line reaches the bottom of the row.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
        // Timeline line + dot
        Box(Modifier.width(40.dp).fillMaxHeight(), contentAlignment = Alignment.TopCenter) {
            // The last row draws no line, so the timeline ends at the final dot.
            if (!isLast) {
                // Vertical line below dot
                Canvas(Modifier.fillMaxHeight().width(2.dp).padding(top = 16.dp)) {
                    // The line runs down the canvas's horizontal centre. It is solid accent below
                    // an achieved milestone, and otherwise muted and dashed with 8-pixel dashes
                    // and 8-pixel gaps; the top padding starts it below the dot.
                    drawLine(
                        color = if (milestone.achieved) ACCENT else MUTED.copy(alpha = 0.3f),
                        start = Offset(size.width / 2, 0f),
                        end = Offset(size.width / 2, size.height),
                        strokeWidth = 2f,
                        pathEffect = if (!milestone.achieved) PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f) else null,
                    )
                }
            }
            // Dot
            Box(
                modifier = Modifier
                    .size(if (milestone.achieved) 20.dp else 16.dp)
                    .clip(CircleShape)
                    .background(
                        when {
                            // achieved is tested first; buildMilestones never marks a milestone
                            // both achieved and current, so the order only matters for other
                            // inputs.
                            milestone.achieved -> ACCENT
                            milestone.current -> ACCENT.copy(alpha = 0.4f)
                            else -> MUTED.copy(alpha = 0.2f)
                        }
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Only achieved dots, which are the larger 20dp size, get the check mark.
                if (milestone.achieved) {
                    Text("✓", color = BG, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // Card
        Surface(
            modifier = Modifier.weight(1f).padding(bottom = 12.dp),
            shape = RoundedCornerShape(20.dp),
            color = when {
                // The card tint follows the same precedence as the dot: achieved first, then
                // current, then plain.
                milestone.achieved -> GREEN.copy(alpha = 0.1f)
                milestone.current -> ACCENT.copy(alpha = 0.08f)
                else -> CARD_BG
            },
            shadowElevation = 2.dp,
            border = if (milestone.current) BorderStroke(1.dp, ACCENT.copy(alpha = 0.4f)) else null,
        ) {
            Column(Modifier.padding(16.dp)) {
                // Emoji + Title row
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(milestone.emoji, fontSize = 20.sp)
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            milestone.title,
                            color = if (milestone.achieved) GREEN else INK,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(milestone.subtitle, color = MUTED, fontSize = 11.sp)
                    }
                    if (milestone.achieved) {
                        Text("✅", fontSize = 16.sp)
                    }
                }

                // Description
                if (milestone.description.isNotBlank()) {
                    // The description block is added only when the text is not blank.
                    Spacer(Modifier.height(8.dp))
                    Text(milestone.description, color = INK.copy(alpha = 0.65f), fontSize = 12.sp, lineHeight = 16.sp)
                }

                // Amount saved
                if (milestone.amountCents > 0) {
                    // Dia Zero has zero target days, so its amount is zero and no money line
                    // appears on that card.
                    Spacer(Modifier.height(8.dp))
                    Text(
                        fmtBrl(milestone.amountCents),
                        color = if (milestone.achieved) GREEN else ACCENT,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }

                // Progress bar for current milestone
                if (milestone.current && milestone.daysRemaining > 0) {
                    Spacer(Modifier.height(8.dp))
                    // The value is clamped so the bar stays in range; for example, a streak of 20
                    // toward a 30-day target gives about 0.67.
                    val progress = milestone.progress.coerceIn(0f, 1f)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(3.dp)),
                            color = ACCENT,
                            trackColor = MUTED.copy(alpha = 0.2f),
                        )
                        Spacer(Modifier.width(8.dp))
                        // Shows the days left to reach this milestone's target, as computed in
                        // buildMilestones.
                        Text("${milestone.daysRemaining}d restantes", color = MUTED, fontSize = 10.sp)
                    }
                }
            }
        }
    }
}

/**
 * Turns a fixed list of day targets into milestone records for the given streak. A milestone
 * counts as achieved once currentDays reaches its target, and the first one not achieved is marked
 * current. Each milestone's amount is the daily saving times its target days. Example: streak 10
 * and daily 3000 gives Dia Zero and Primeira semana achieved, Primeiro mês current with 20 days
 * remaining, progress about 0.33 and amount 90000 cents.
 */
private fun buildMilestones(dailySavingCents: Int, currentDays: Int): List<FinancialMilestone> {
    // Zero or negative input, for example after a failed load, falls back to 5000 cents so the
    // amounts are never all zero.
    val dailyCents = if (dailySavingCents > 0) dailySavingCents else 5000 // default R$50/day

    // The data class is local, so these definitions are visible only inside this function.
    data class MilestoneDef(
        val emoji: String,
        val title: String,
        val subtitle: String,
        val description: String,
        val targetDays: Int,
    )

    // The list must stay in ascending targetDays order, because "current" means the first
    // unachieved entry in list order.
    val defs = listOf(
        MilestoneDef("🌱", "Dia Zero", "Decisão de parar",
            "O dia mais importante. Você escolheu mudar. Isso exige mais coragem do que qualquer aposta.", 0),
        MilestoneDef("📅", "Primeira semana", "7 dias limpos",
            "Os primeiros 7 dias são os mais difíceis. A fissura ainda é forte, mas você já provou que aguenta.", 7),
        MilestoneDef("🏆", "Primeiro mês", "30 dias limpos",
            "Após 30 dias, os circuitos de dopamina já estão se recalibrando. A fissura diminuiu significativamente.", 30),
        MilestoneDef("🛡️", "Reserva de emergência", "90 dias limpos",
            "3 meses economizando já formam uma reserva de emergência. Você tem um colchão financeiro.", 90),
        MilestoneDef("📈", "Primeiro investimento", "180 dias limpos",
            "6 meses! Agora você pode começar a investir o que sobra. CDB, Tesouro Direto — seu dinheiro trabalha PRA você.", 180),
        MilestoneDef("💳", "Dívidas quitadas", "365 dias limpos",
            "1 ano limpo. Se tinha dívidas de aposta, agora tá no caminho de quitar. A pressão diminuiu drasticamente.", 365),
        MilestoneDef("🏠", "Liberdade financeira", "730 dias limpos",
            "2 anos sem apostar. O dinheiro que foi pro cassino agora está no seu patrimônio. Você venceu.", 730),
    )

    // map runs through the list in order, and this flag, set by the first unachieved entry, stops
    // any later entry from also being current. With a streak of 730 or more, no milestone is
    // current.
    var foundCurrent = false
    return defs.map { def ->
        val achieved = currentDays >= def.targetDays
        val isCurrent = !achieved && !foundCurrent
        if (isCurrent) foundCurrent = true

        // This is the projected total for the whole target period, not the amount still to save.
        // For example, at 5000 cents a day the 90-day milestone shows 450000.
        val amountCents = dailyCents * def.targetDays
        // Achieved milestones get zero instead of a negative count.
        val daysRemaining = (def.targetDays - currentDays).coerceAtLeast(0)
        // Guards against dividing by zero for the day-zero target, which is treated as fully
        // complete.
        val progress = if (def.targetDays > 0) currentDays.toFloat() / def.targetDays.toFloat() else 1f

        FinancialMilestone(
            emoji = def.emoji,
            title = def.title,
            subtitle = def.subtitle,
            description = def.description,
            amountCents = amountCents,
            daysRequired = def.targetDays,
            daysRemaining = daysRemaining,
            achieved = achieved,
            current = isCurrent,
            progress = progress,
        )
    }
}

/**
 * Reads the streak, the daily saving and the total saved from the clean-day stats. The daily saving
 * is the year's projected saving spread over 365 days. A failure leaves the values as they are, and
 * loading ends either way.
 */
private suspend fun loadRoadmap(
    api: TordaFenApi,
    onStreak: (Int) -> Unit,
    onDailySaving: (Int) -> Unit,
    onTotalSaved: (Int) -> Unit,
    onLoading: (Boolean) -> Unit,
) {
    // Any exception thrown by cleanStats is caught here, so a failure only skips the three updates
    // below.
    runCatching { api.cleanStats() }.onSuccess { stats ->
        onStreak(stats.currentStreakDays)
        // Integer division truncates: 1000000 cents a year gives 2739 a day, and anything under
        // 365 cents gives zero, which buildMilestones then replaces with its default.
        onDailySaving(stats.projectedYearSavingsCents / 365)
        onTotalSaved(stats.moneySavedCents)
    }
    // Runs after the values are set, so the first frame without the spinner already shows the
    // loaded numbers.
    onLoading(false)
}
