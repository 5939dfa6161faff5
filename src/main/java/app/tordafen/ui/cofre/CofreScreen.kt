/*
 * Shows the vault screen. It fetches a vault summary from the API and lays out cards for a
 * growing-tree illustration, the total saved, the current and next purchasable item, an
 * investment, a one-year projection, detected betting transactions and recent deposits, plus a
 * bottom sheet for registering a manual saving. CofreScreen owns four MutableState holders for
 * summary, loading, error and sheet visibility. reload and submitDeposit receive those holders and
 * write to them from coroutines in the screen's scope, and the Scaffold content chooses a spinner,
 * a full-screen error or the list from their current values. The cards hold no state, read only
 * the VaultSummaryDto they are given, and format amounts in cents as Brazilian reais through
 * fmtBrl. The sheet parses its text into cents and hands them to the screen, which starts the
 * submission.
 */
package app.tordafen.ui.cofre

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.tordafen.data.api.RetrofitClient
import app.tordafen.data.api.TordaFenApi
import app.tordafen.data.api.VaultDepositDto
import app.tordafen.data.api.VaultSummaryDto

import java.text.NumberFormat
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Fixed palette shared by every card and by the tree drawing.
 */
private val BG        = Color(0xFFF5F3F0)
private val CARD_BG   = Color(0xFFFFFFFF)
private val INK       = Color(0xFF12110F)
private val ACCENT    = Color(0xFFD97706)
private val MUTED     = Color(0xFF78716C)
private val GREEN     = Color(0xFF16A34A)
private val RED       = Color(0xFFDC2626)

/**
 * One shared pt-BR currency formatter, so every amount on the screen uses the same symbol, comma
 * decimals and dot grouping.
 */
private val brlFmt = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))
/**
 * Amounts arrive as integer cents and are divided by 100.0 before formatting, so 123456 becomes
 * 1234.56 and prints as R$ 1.234,56.
 */
private fun fmtBrl(cents: Int) = brlFmt.format(cents / 100.0)

// ---------------------------------------------------------------------------
// Screen
// ---------------------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CofreScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope   = rememberCoroutineScope()
    // remember keeps one API instance for the life of this composition, so a recomposition does
    // not build a new client.
    val api     = remember { RetrofitClient.api(context) }

    // The holders are kept as MutableState objects and not only as delegated values, because
    // reload and submitDeposit take them as parameters and write to them from coroutines. The
    // by-delegates below are just the read side for this composable.
    val summaryState = remember { mutableStateOf<VaultSummaryDto?>(null) }
    val loadingState = remember { mutableStateOf(true) }
    val errState = remember { mutableStateOf<String?>(null) }
    val showAddDepositState = remember { mutableStateOf(false) }
    val summary by summaryState
    val loading by loadingState
    val err by errState
    // Only showAddDeposit is a var delegate, since the FAB and the sheet's dismissal set it
    // directly here.
    var showAddDeposit by showAddDepositState

    // Keyed on Unit, the effect runs once when the screen enters composition. reload starts its
    // own coroutine in the remembered scope and returns at once, so the request belongs to the
    // screen's scope rather than to the effect.
    LaunchedEffect(Unit) { reload(scope, loadingState, errState, api, summaryState) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, "Voltar", tint = INK)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BG),
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { showAddDeposit = true },
                containerColor = ACCENT,
                contentColor = Color.White,
            ) {
                Icon(Icons.Filled.Add, "Adicionar")
            }
        },
        containerColor = BG,
    ) { padding ->
        when {
            // The spinner replaces the content only while nothing has loaded yet. A later reload,
            // with a summary already shown, keeps the list on screen.
            loading && summary == null -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                CircularProgressIndicator(color = ACCENT)
            }
            // The full-screen error appears only before any summary has loaded. Once a summary
            // exists, the list shows err at its top instead.
            err != null && summary == null -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                // err is a delegated property and cannot be smart-cast, so the elvis fallback only
                // satisfies the type; the branch condition has already seen a non-null err.
                Text(err ?: "Erro", color = MUTED)
            }
            // If none of the three branches match, for instance when loading is false with neither
            // summary nor error, the content area is left empty.
            summary != null -> {
                // The same smart-cast limit on delegated properties forces the !! here, and the
                // branch guard makes it hold. s then gives every item the same snapshot of the
                // summary.
                val s = summary!!
                LazyColumn(
                    modifier = Modifier.padding(padding).fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    err?.let { item { Text(it, color = RED, fontSize = 13.sp) } }
                    // 1. Growing tree card
                    item { GrowingTreeCard(totalCents = s.totalSavedCents) }

                    // 2. Total balance card
                    item { TotalBalanceCard(summary = s) }

                    // 3. What you can buy
                    item { WhatYouCanBuyCard(summary = s) }

                    // 4. Investment simulator
                    item { InvestmentCard(summary = s) }

                    // 5. Projection
                    item { ProjectionCard(summary = s) }

                    // Detected transactions banner
                    if (s.detectedTransactionsCount > 0) {
                        // The banner appears only for a positive count, so a zero or negative
                        // count adds no item.
                        item { DetectedTransactionsCard(summary = s) }
                    }

                    // Recent deposits
                    if (s.recentDeposits.isNotEmpty()) {
                        item {
                            Text("ECONOMIAS RECENTES", color = MUTED, fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
                        }
                        // Rows are addressed by index without keys, so each row's identity is its
                        // position in recentDeposits.
                        items(s.recentDeposits.size) { i ->
                            DepositRow(deposit = s.recentDeposits[i])
                        }
                    }

                    // Room below the floating button
                    item { Spacer(Modifier.height(80.dp)) }
                }
            }
        }
    }

    // Add deposit bottom sheet
    if (showAddDeposit) {
        AddDepositSheet(
            onDismiss = { showAddDeposit = false },
            onSubmit  = { cents, note ->
                scope.launch {
                    // The sheet callback does not suspend, so a coroutine is launched in the
                    // screen scope. submitDeposit receives the sheet flag and the same three
                    // holders that reload writes, so whatever it stores there drives the screen.
                    submitDeposit(api, cents, note, showAddDepositState, scope, loadingState, errState, summaryState)
                }
            },
        )
    }
}

/**
 * Launches one load of the vault summary in scope and returns its Job. On success the new summary
 * replaces the old one. On failure the old summary is left as it was and only the error text is
 * set, which lets CofreScreen keep the list and show the error above it.
 */
internal fun reload(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: TordaFenApi,
    summary: MutableState<VaultSummaryDto?>,
) = scope.launch {
    // The error is cleared before the request, so a message from an earlier failure does not
    // linger while the new request runs.
    loading.value = true; error.value = null
    // runCatching turns any exception thrown by the call into a failure result instead of letting
    // it end the coroutine.
    runCatching { api.vaultSummary() }
        .onSuccess { summary.value = it }
        .onFailure { error.value = it.message ?: "Erro ao carregar cofre" }
    // Reached after either outcome, so loading ends false whether the call returned or threw.
    loading.value = false
}

// ---------------------------------------------------------------------------
// Tree card — visual growth based on total saved
// ---------------------------------------------------------------------------

// Stage thresholds: 0 / 50 / 200 / 500 / 1500 / 5000 / 10000 (BRL)
private val TREE_STAGES = listOf(0, 5000, 20000, 50000, 150000, 500000, 1000000)

/**
 * Maps the total saved to one of seven stages and draws a tree for that stage. Below stage 6 it
 * also shows how far the total has moved through the current stage's band.
 */
@Composable
internal fun GrowingTreeCard(totalCents: Int) {
    // The cut-offs repeat the TREE_STAGES values and each is inclusive: 5000 cents is still stage
    // 1 and 5001 is stage 2. Any total above 500000 is stage 6. The band lookup below runs only
    // for stages under 6, so it indexes TREE_STAGES up to position 5 at most.
    val stage = when {
        totalCents <= 0      -> 0
        totalCents <= 5000   -> 1
        totalCents <= 20000  -> 2
        totalCents <= 50000  -> 3
        totalCents <= 150000 -> 4
        totalCents <= 500000 -> 5
        else                 -> 6
    }
    // Seven label pairs, one per stage, indexed directly by stage, so this list and the when above
    // must keep the same count.
    val (label, subtitle) = listOf(
        "Semente"         to "Plante sua recuperação",
        "Broto"           to "O primeiro passo foi dado",
        "Muda"            to "Crescendo firme",
        "Árvore jovem"    to "Raízes se fortalecendo",
        "Árvore média"    to "Dando frutos",
        "Árvore grande"   to "Forte como você",
        "Árvore frondosa" to "Imbatível",
    )[stage]

    val progress by animateFloatAsState(
        targetValue = stage / 6f,
        animationSpec = tween(1500),
        label = "treeGrowth"
    )

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape    = RoundedCornerShape(20.dp),
        color    = CARD_BG,
        shadowElevation = 2.dp,
    ) {
        Column(
            modifier            = Modifier.padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Canvas tree illustration
            Canvas(modifier = Modifier.fillMaxWidth().height(180.dp)) {
                drawTree(stage, progress)
            }

            Spacer(Modifier.height(12.dp))

            Text(
                text       = label.uppercase(),
                color      = ACCENT,
                fontSize   = 12.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 2.sp,
            )
            Spacer(Modifier.height(4.dp))
            Text(subtitle, color = INK.copy(alpha = 0.6f), fontSize = 13.sp)

            // Progress to next stage
            if (stage < 6) {
                // A stage runs from the threshold before it up to its own, which is where the next
                // stage begins. Stage 0 holds no positive total, so its fraction stays 0.
                val nextThreshold = TREE_STAGES[stage]
                // For totalCents 30000 the stage is 3, nextThreshold is 50000 and currentThreshold
                // is 20000. The fraction is (30000 − 20000) / 30000 ≈ 0.33, shown as 33%. For 3000
                // the stage is 1, the thresholds are 5000 and 0, and the fraction is 0.6.
                val currentThreshold = TREE_STAGES[maxOf(stage - 1, 0)]
                // The fraction is clamped to 0..1 so the percentage and bar never leave their
                // range. The else branch avoids a zero or negative divisor: at stage 0, where both
                // thresholds are the first one, or if two adjacent thresholds were ever equal.
                val stageFraction = if (nextThreshold > currentThreshold)
                    ((totalCents - currentThreshold).toFloat() / (nextThreshold - currentThreshold)).coerceIn(0f, 1f)
                else 0f
                Spacer(Modifier.height(12.dp))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Próximo estágio", modifier = Modifier.weight(1f), color = MUTED, fontSize = 11.sp)
                    // toInt truncates, so 0.999 shows as 99% rather than rounding up to 100%.
                    Text("${(stageFraction * 100).toInt()}%", color = ACCENT, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(4.dp))
                // The bar is fed the same clamped fraction as the percentage text, so the two
                // agree.
                LinearProgressIndicator(
                    progress    = { stageFraction },
                    modifier    = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
                    color       = ACCENT,
                    trackColor  = Color(0xFFE7E5E4),
                )
            }
        }
    }
}

/**
 * Paints the tree into the canvas in pixel units. Ground and grass come first, then either a seed
 * for stage 0 or a trunk. From stage 3 it adds bark and branches, and foliage chosen by stage
 * comes last, so later shapes cover earlier ones.
 */
private fun DrawScope.drawTree(stage: Int, progress: Float) {
    val w = size.width
    val h = size.height
    val cx = w / 2f
    // Ground level sits at 88% of the height, leaving the bottom strip for soil.
    val baseY = h * 0.88f

    // Ground
    drawPath(Path().apply {
        // Closes a rectangle from ground level down to the bottom edge.
        moveTo(0f, baseY); lineTo(w, baseY); lineTo(w, h); lineTo(0f, h); close()
    }, color = Color(0xFF2D1B0E))
    // Grass tufts
    val grassPath = Path().apply {
        moveTo(0f, baseY)
        // Each six-pixel step draws one tooth: up to a peak 3 to 8 pixels above ground at x, then
        // back down at x + 3. The heights come from random on every draw pass, so the tufts change
        // whenever the canvas redraws.
        for (x in 0..w.toInt() step 6) {
            lineTo(x.toFloat(), baseY - (3..8).random().toFloat())
            lineTo(x + 3f, baseY)
        }
        // Closing along the baseline turns the zigzag into a fillable shape.
        lineTo(w, baseY); close()
    }
    drawPath(grassPath, color = Color(0xFF4A7A00))

    if (stage == 0) {
        // Seed — just a tiny mound + seed dot
        drawCircle(Color(0xFF8B6914), radius = 6f, center = Offset(cx, baseY - 4f))
        drawCircle(Color(0xFF6B4F12), radius = 3f, center = Offset(cx + 1f, baseY - 5f))
        // Returns early, so no trunk or foliage is drawn for a seed.
        return
    }

    // Trunk height scales with the stage. With h = 400 at stage 3 it is 400 × 0.55 × 0.5 = 110,
    // and with baseY = 352 the trunk top is at 242. Stage 1 already gives 1/6 ≈ 0.17, which is
    // above the 0.15 floor.
    val maxTrunkH = h * 0.55f * (stage / 6f).coerceAtLeast(0.15f)
    // Width grows by 4 pixels per stage: 10 at stage 1 and 30 at stage 6.
    val trunkW    = (6 + stage * 4).toFloat()
    val trunkColor = Color(0xFF5D4037)
    val trunkTop  = baseY - maxTrunkH

    // Trunk
    drawPath(Path().apply {
        // A trapezoid, full width at the ground and two thirds of it at the top. At stage 3, with
        // width 18, the top is 12 pixels wide.
        moveTo(cx - trunkW / 2, baseY)
        lineTo(cx - trunkW / 3, trunkTop)
        lineTo(cx + trunkW / 3, trunkTop)
        lineTo(cx + trunkW / 2, baseY)
        close()
    }, color = trunkColor)

    // Bark line
    if (stage >= 3) {
        // A thin, darker stroke between 30% and 70% of the trunk height.
        drawLine(Color(0xFF4E342E), Offset(cx - 2f, baseY - maxTrunkH * 0.3f),
            Offset(cx + 1f, baseY - maxTrunkH * 0.7f), strokeWidth = 1.5f)
    }

    // Branches for stage >= 3
    if (stage >= 3) {
        // Both branches start 30% down from the trunk top and rise by 15% of the trunk height
        // while spreading to 2.5 trunk widths either side of centre. At stage 3 that reaches 45
        // pixels out with a 6-pixel stroke.
        val branchY = trunkTop + maxTrunkH * 0.3f
        val branchEndY = branchY - maxTrunkH * 0.15f
        val branchW = 3f + stage
        drawLine(trunkColor, Offset(cx - trunkW / 3, branchY),
            Offset(cx - trunkW * 2.5f, branchEndY), strokeWidth = branchW)
        drawLine(trunkColor, Offset(cx + trunkW / 3, branchY),
            Offset(cx + trunkW * 2.5f, branchEndY), strokeWidth = branchW)
    }

    // Foliage — grows bigger with stage
    if (stage >= 1) {
        val leafColor      = Color(0xFF558B2F)
        val leafColorLight = Color(0xFF7CB342)
        val fruitColor     = Color(0xFFFF6D00)

        // Foliage sizes and offsets are fixed pixel values, while the trunk scales with canvas
        // height, so the crown's size relative to the trunk depends on the canvas size. Each stage
        // lists its clusters back to front, alternating darker and lighter greens.
        when (stage) {
            1 -> {
                val leafW = 12f
                val leafY = trunkTop - leafW * 0.8f
                // Stage 1 is two small leaves, one on each side of the centre.
                drawOval(leafColor, Offset(cx - leafW * 1.2f, leafY), Size(leafW, leafW * 1.5f))
                drawOval(leafColorLight, Offset(cx + leafW * 0.2f, leafY), Size(leafW, leafW * 1.5f))
            }
            2 -> {
                drawCircle(leafColor, 24f, Offset(cx, trunkTop - 8f))
                drawCircle(leafColorLight, 18f, Offset(cx - 6f, trunkTop - 14f))
            }
            3 -> {
                drawCircle(leafColor, 36f, Offset(cx, trunkTop - 10f))
                drawCircle(leafColorLight, 28f, Offset(cx - 14f, trunkTop - 18f))
                drawCircle(leafColor, 26f, Offset(cx + 16f, trunkTop - 14f))
            }
            // Stage 4 adds a fourth cluster on top and two fruit dots near the base of the crown.
            4 -> {
                drawCircle(leafColor, 44f, Offset(cx, trunkTop - 14f))
                drawCircle(leafColorLight, 34f, Offset(cx - 22f, trunkTop - 22f))
                drawCircle(leafColor, 32f, Offset(cx + 24f, trunkTop - 18f))
                drawCircle(leafColorLight, 28f, Offset(cx, trunkTop - 36f))
                // Fruit dots
                drawCircle(fruitColor, 5f, Offset(cx - 20f, trunkTop - 6f))
                drawCircle(fruitColor, 5f, Offset(cx + 18f, trunkTop - 10f))
            }
            5 -> {
                drawCircle(leafColor, 54f, Offset(cx, trunkTop - 16f))
                drawCircle(leafColorLight, 42f, Offset(cx - 28f, trunkTop - 26f))
                drawCircle(leafColor, 40f, Offset(cx + 30f, trunkTop - 22f))
                drawCircle(leafColorLight, 36f, Offset(cx, trunkTop - 44f))
                drawCircle(leafColor, 30f, Offset(cx - 16f, trunkTop - 38f))
                drawCircle(leafColorLight, 28f, Offset(cx + 20f, trunkTop - 40f))
                // Fruits
                for (i in 0..4) {
                    // Five fruits spaced 72° apart on an ellipse 30 pixels wide and 20 tall around
                    // the middle of the crown. For i = 1 the fruit sits at about (cx + 9, trunkTop
                    // + 1).
                    val angle = (i * 72 * PI / 180)
                    val fx = cx + (30 * cos(angle)).toFloat()
                    val fy = trunkTop - 18f + (20 * sin(angle)).toFloat()
                    drawCircle(fruitColor, 5f, Offset(fx, fy))
                }
            }
            6 -> {
                // Stage 6 draws seven clusters, then a 70-pixel glow circle at 15% alpha over
                // them, which tints the crown without hiding it.
                drawCircle(leafColor, 64f, Offset(cx, trunkTop - 20f))
                drawCircle(leafColorLight, 52f, Offset(cx - 34f, trunkTop - 30f))
                drawCircle(leafColor, 50f, Offset(cx + 36f, trunkTop - 26f))
                drawCircle(leafColorLight, 46f, Offset(cx, trunkTop - 52f))
                drawCircle(leafColor, 38f, Offset(cx - 24f, trunkTop - 48f))
                drawCircle(leafColorLight, 36f, Offset(cx + 26f, trunkTop - 46f))
                drawCircle(leafColor, 30f, Offset(cx, trunkTop - 64f))
                // Golden glow
                drawCircle(ACCENT.copy(alpha = 0.15f), 70f, Offset(cx, trunkTop - 30f))
                // Many fruits
                for (i in 0..6) {
                    // 51.4° is close to a seventh of a full turn, so the seven fruits come out
                    // evenly spaced on an ellipse of 40 by 28 pixels.
                    val angle = (i * 51.4 * PI / 180)
                    val fx = cx + (40 * cos(angle)).toFloat()
                    val fy = trunkTop - 24f + (28 * sin(angle)).toFloat()
                    drawCircle(ACCENT, 6f, Offset(fx, fy))
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Total balance card
// ---------------------------------------------------------------------------

@Composable
internal fun TotalBalanceCard(summary: VaultSummaryDto) {
    // animateIntAsState shows the first total without animating. It counts from the shown value to
    // any later total over 1.2 seconds, and each intermediate value is formatted, so the text
    // ticks through the amounts.
    val animatedTotal by animateIntAsState(
        targetValue = summary.totalSavedCents,
        animationSpec = tween(1200),
        label = "totalBalance"
    )

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape    = RoundedCornerShape(20.dp),
        color    = GREEN.copy(alpha = 0.08f),
        shadowElevation = 2.dp,
    ) {
        Column(
            modifier            = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("TOTAL ECONOMIZADO", color = ACCENT, fontSize = 11.sp,
                fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
            Spacer(Modifier.height(8.dp))
            Text(
                text       = fmtBrl(animatedTotal),
                color      = INK,
                fontSize   = 36.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Text("que você não jogou fora", color = MUTED, fontSize = 13.sp)

            // The automatic and manual split appears only when manual deposits are above zero.
            if (summary.manualDepositsCents > 0) {
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    MiniStat("Automático", fmtBrl(summary.autoSavedCents))
                    MiniStat("Manual", fmtBrl(summary.manualDepositsCents))
                }
            }
        }
    }
}

@Composable
private fun MiniStat(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = MUTED, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        Text(value, color = INK, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

// ---------------------------------------------------------------------------
// What you can buy / Current item card
// ---------------------------------------------------------------------------

@Composable
internal fun WhatYouCanBuyCard(summary: VaultSummaryDto) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape    = RoundedCornerShape(20.dp),
        color    = CARD_BG,
        shadowElevation = 2.dp,
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Text("O QUE VOCÊ JÁ PODE COMPRAR", color = MUTED, fontSize = 11.sp,
                fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
            Spacer(Modifier.height(12.dp))

            // currentItem and nextItem are handled independently, so either one can show without
            // the other.
            val current = summary.currentItem
            if (current != null) {
                Text(
                    text       = "${current.emoji} ${current.label}",
                    color      = INK,
                    fontSize   = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text       = fmtBrl(current.amountCents),
                    color      = ACCENT,
                    fontSize   = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            } else {
                Text("Continue economizando!", color = INK, fontSize = 16.sp)
            }

            // Progress to next item
            val next = summary.nextItem
            if (next != null) {
                Spacer(Modifier.height(16.dp))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Próximo: ${next.emoji} ${next.label}", modifier = Modifier.weight(1f),
                        color = MUTED, fontSize = 12.sp)
                    // progressToNext is read as a whole percent: 45 shows as 45% and fills the bar
                    // to 0.45.
                    Text("${summary.progressToNext}%", color = ACCENT, fontSize = 12.sp,
                        fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(6.dp))
                LinearProgressIndicator(
                    progress    = { summary.progressToNext / 100f },
                    modifier    = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                    color       = ACCENT,
                    trackColor  = Color(0xFFE7E5E4),
                )
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Investment simulator
// ---------------------------------------------------------------------------

@Composable
internal fun InvestmentCard(summary: VaultSummaryDto) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape    = RoundedCornerShape(20.dp),
        color    = CARD_BG,
        shadowElevation = 2.dp,
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Text("SE TIVESSE INVESTIDO (CDB ~13% a.a.)", color = MUTED, fontSize = 11.sp,
                fontFamily = FontFamily.Monospace, letterSpacing = 1.sp)
            Spacer(Modifier.height(8.dp))
            // investedBRL is printed as provided after an R$ prefix, not through fmtBrl, so its
            // format is whatever the summary carries.
            Text("R$ ${summary.investedBRL}", color = INK, fontSize = 24.sp,
                fontWeight = FontWeight.Bold)
            // The yield line appears only for a positive bonus.
            if (summary.investmentBonusCents > 0) {
                Text(
                    text = "+${fmtBrl(summary.investmentBonusCents)} em rendimentos",
                    color = ACCENT, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Projection card
// ---------------------------------------------------------------------------

@Composable
internal fun ProjectionCard(summary: VaultSummaryDto) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape    = RoundedCornerShape(20.dp),
        color    = ACCENT.copy(alpha = 0.08f),
        shadowElevation = 2.dp,
    ) {
        Column(
            modifier            = Modifier.padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("SE MANTIVER 1 ANO", color = ACCENT, fontSize = 11.sp,
                fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
            Spacer(Modifier.height(8.dp))
            // projectedYearBRL, like investedBRL, is shown as provided with an R$ prefix.
            Text(
                text       = "R$ ${summary.projectedYearBRL}",
                color      = INK,
                fontSize   = 28.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Text("com rendimento CDB 13% a.a.", color = MUTED, fontSize = 12.sp)
        }
    }
}

// ---------------------------------------------------------------------------
// Detected transactions card
// ---------------------------------------------------------------------------

@Composable
internal fun DetectedTransactionsCard(summary: VaultSummaryDto) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape    = RoundedCornerShape(20.dp),
        color    = RED.copy(alpha = 0.08f),
        shadowElevation = 2.dp,
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Text("TRANSAÇÕES DE APOSTA DETECTADAS", color = Color(0xFFFF5252),
                fontSize = 11.sp, fontFamily = FontFamily.Monospace, letterSpacing = 1.sp)
            Spacer(Modifier.height(8.dp))
            // The count is printed with a fixed singular-or-plural wording, whatever its value.
            Text(
                "${summary.detectedTransactionsCount} transação(ões)",
                color = INK, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            )
            // The total line is hidden when the total is zero or less.
            if (summary.detectedTransactionsTotalCents > 0) {
                Text(
                    "Total: ${fmtBrl(summary.detectedTransactionsTotalCents)}",
                    color = Color(0xFFFF5252), fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "Detectadas automaticamente nos seus apps bancários.",
                color = MUTED, fontSize = 12.sp,
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Deposit row
// ---------------------------------------------------------------------------

@Composable
internal fun DepositRow(deposit: VaultDepositDto) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape    = RoundedCornerShape(16.dp),
        color    = CARD_BG,
        shadowElevation = 1.dp,
    ) {
        Row(
            modifier          = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the exact source string MANUAL counts as manual. Any other source gets the
            // check mark and the default text for a clean day.
            Text(if (deposit.source == "MANUAL") "💰" else "✅", fontSize = 20.sp)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // A null note falls back to a text chosen by source. An empty note is not null, so
                // it shows as an empty line.
                Text(
                    deposit.note ?: if (deposit.source == "MANUAL") "Economia registrada" else "Dia limpo",
                    color      = INK,
                    fontSize   = 14.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines   = 1,
                )
                // Shows only the first ten characters of createdAt; a shorter string is shown
                // whole.
                Text(deposit.createdAt.take(10), color = MUTED, fontSize = 11.sp)
            }
            Text(fmtBrl(deposit.amountCents), color = ACCENT, fontSize = 16.sp,
                fontWeight = FontWeight.Bold)
        }
    }
}

// ---------------------------------------------------------------------------
// Add deposit bottom sheet
// ---------------------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddDepositSheet(onDismiss: () -> Unit, onSubmit: (Int, String?) -> Unit) {
    // Sheet state lives only while the sheet is composed. When showAddDeposit turns false the
    // sheet leaves composition, and the next opening starts with empty fields.
    var amountStr by remember { mutableStateOf("") }
    var note      by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }

    // A swipe down or a tap outside calls onDismiss, which clears the screen's flag.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = CARD_BG) {
        Column(
            modifier            = Modifier.padding(horizontal = 24.dp).padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Registrar economia", color = INK, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(
                "Quanto você economizou hoje por não ter apostado?",
                color = MUTED, fontSize = 13.sp,
            )

            // The filter drops every character except digits, commas and dots, so pasted letters
            // or a minus sign never reach the parser. It does not limit how many separators are
            // typed.
            OutlinedTextField(
                value         = amountStr,
                onValueChange = { amountStr = it.filter { c -> c.isDigit() || c == ',' || c == '.' } },
                label         = { Text("Valor (R$)") },
                placeholder   = { Text("0,00") },
                modifier      = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine    = true,
                colors        = OutlinedTextFieldDefaults.colors(
                    focusedTextColor      = INK, unfocusedTextColor = INK,
                    cursorColor           = ACCENT,
                    focusedBorderColor    = ACCENT, unfocusedBorderColor = MUTED,
                    focusedLabelColor     = ACCENT, unfocusedLabelColor = MUTED,
                ),
            )

            // The note is cut to its first 200 characters on every edit, pastes included.
            OutlinedTextField(
                value         = note,
                onValueChange = { note = it.take(200) },
                label         = { Text("Descrição (opcional)") },
                placeholder   = { Text("Ex.: fiquei longe das apostas") },
                modifier      = Modifier.fillMaxWidth(),
                singleLine    = true,
                colors        = OutlinedTextFieldDefaults.colors(
                    focusedTextColor      = INK, unfocusedTextColor = INK,
                    cursorColor           = ACCENT,
                    focusedBorderColor    = ACCENT, unfocusedBorderColor = MUTED,
                    focusedLabelColor     = ACCENT, unfocusedLabelColor = MUTED,
                ),
            )

            // onClick parses the amount with toCentsOrNull, which removes any dot that comes
            // before exactly three digits and then reads the comma as the decimal mark. So
            // 1.234,56 gives 123456, 12.50 keeps its dot and gives 1250, and 1,2,3 fails to parse.
            // Unparseable or non-positive amounts return without feedback, and roundToInt clamps
            // any cents value above Int.MAX_VALUE to it. A blank note is sent as null. Once
            // pressed, submitting stays true and keeps the button disabled, since nothing in the
            // sheet resets it.
            Button(
                onClick  = {
                    val cents = amountStr.toCentsOrNull() ?: return@Button
                    if (cents <= 0) return@Button
                    submitting = true
                    onSubmit(cents, note.takeIf { it.isNotBlank() })
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape    = RoundedCornerShape(20.dp),
                colors   = ButtonDefaults.buttonColors(containerColor = ACCENT, contentColor = Color.White),
                enabled  = !submitting && amountStr.isNotBlank(),
            ) {
                // While submitting, a small spinner replaces the label inside the disabled button.
                if (submitting) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("Guardar economia", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

// Rounded so that amounts like "19,99" do not lose a cent to binary floating point. A dot before a
// group of three digits separates thousands, as in pt-BR "1.234,56".
private fun String.toCentsOrNull(): Int? = try {
    (replace(Regex("\\.(?=\\d{3}(\\D|$))"), "").replace(",", ".").trim().toDouble() * 100).roundToInt()
} catch (_: Exception) { null }
