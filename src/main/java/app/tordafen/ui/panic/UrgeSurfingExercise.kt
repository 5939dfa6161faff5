/*
 * Runs a 90-second guided exercise screen. Two independent coroutines start when the screen enters
 * composition. One animates a float from 0 to 1 with linear easing and then sets finished. The
 * other counts whole seconds into elapsed. While unfinished, SurfingContent turns elapsed into a
 * countdown and a Phase of texts, and passes the animation value to drawUrgeCurve, which
 * highlights the traversed part of a fixed wave curve. Once finished is set, only FinishedContent
 * shows, and its button calls the caller's onClose.
 */
package app.tordafen.ui.panic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.exp
import kotlin.math.pow

private val BG = Color(0xFFF5F3F0)
private val WAVE_COLOR = Color(0xFFD97706)
private val WAVE_DIM = Color(0xFFE5E0D9)
private val TEXT_COLOR = Color(0xFF12110F)
private val ACCENT = Color(0xFFD97706)

/**
 * Sets both the animation length (×1000 ms) and the counter's repeat count. The finished-screen
 * strings spell out 90 on their own.
 */
private const val TOTAL_SECONDS = 90


@Composable
fun UrgeSurfingExercise(onClose: () -> Unit) {
    // Whole seconds in 0..TOTAL_SECONDS, feeding the countdown text and getPhase; finished is the
    // only switch to the end screen.
    var elapsed by remember { mutableIntStateOf(0) }
    var finished by remember { mutableStateOf(false) }

    // Curve progress 0→1
    val curveProgress = remember { Animatable(0f) }

    // Keyed on Unit, so it runs once per entry into composition. animateTo suspends for the whole
    // 90 s, so finished turns true only if the animation is not cancelled first.
    LaunchedEffect(Unit) {
        curveProgress.animateTo(1f, tween(TOTAL_SECONDS * 1000, easing = LinearEasing))
        finished = true
    }

    // Each pass publishes it before its delay, so elapsed goes 0 through 89 at one-second steps.
    // The final assignment to 90 happens after the last delay. Nothing ties this timing to the
    // animation above.
    LaunchedEffect(Unit) {
        repeat(TOTAL_SECONDS) {
            elapsed = it
            delay(1000L)
        }
        elapsed = TOTAL_SECONDS
    }

    Box(
        modifier = Modifier.fillMaxSize().background(BG),
        contentAlignment = Alignment.Center,
    ) {
        if (finished) {
            FinishedContent(onClose = onClose)
        } else {
            // Reading curveProgress.value here makes this scope recompose on every animation
            // frame, so the curve moves continuously while the text changes once a second.
            SurfingContent(elapsed = elapsed, progress = curveProgress.value)
        }
    }
}

@Composable
private fun SurfingContent(elapsed: Int, progress: Float) {
    val phase = getPhase(elapsed)

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))

        Text(
            text = "SURFANDO A ONDA",
            color = WAVE_COLOR,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 4.sp,
        )
        Spacer(Modifier.height(8.dp))

        // Counts down from elapsed: 0 shows "90s", 89 shows "1s", and 90 shows "0s".
        Text(
            text = "${TOTAL_SECONDS - elapsed}s",
            color = TEXT_COLOR,
            fontSize = 56.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(4.dp))

        // Phase label
        Text(
            text = phase.label,
            color = WAVE_COLOR,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(24.dp))

        // Wave curve visualization
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Draws in pixel units of the 180 dp box, with the progress captured from the current
            // recomposition.
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawUrgeCurve(progress)
            }
        }

        Spacer(Modifier.height(8.dp))

        // Time axis labels
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("0s", color = TEXT_COLOR.copy(alpha = 0.4f), fontSize = 10.sp)
            Text("pico ~30s", color = WAVE_COLOR.copy(alpha = 0.6f), fontSize = 10.sp)
            Text("90s", color = ACCENT.copy(alpha = 0.6f), fontSize = 10.sp)
        }

        Spacer(Modifier.height(32.dp))

        // Message
        Text(
            text = phase.message,
            color = TEXT_COLOR.copy(alpha = 0.9f),
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
            lineHeight = 22.sp,
            modifier = Modifier.padding(horizontal = 16.dp),
        )

        Spacer(Modifier.height(12.dp))

        Text(
            text = phase.tip,
            color = TEXT_COLOR.copy(alpha = 0.5f),
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
            modifier = Modifier.padding(horizontal = 24.dp),
        )
    }
}

@Composable
private fun FinishedContent(onClose: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "A onda passou.",
            color = TEXT_COLOR,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = "Você surfou 90 segundos de fissura.\nIsso é coragem real.",
            color = TEXT_COLOR.copy(alpha = 0.85f),
            fontSize = 18.sp,
            textAlign = TextAlign.Center,
            lineHeight = 24.sp,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "A próxima onda será menor.\nE a próxima, menor ainda.",
            color = ACCENT,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(48.dp))
        Button(
            onClick = onClose,
            shape = RoundedCornerShape(20.dp),
            modifier = Modifier.fillMaxWidth().height(56.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ACCENT, contentColor = Color.White),
        ) {
            Text("FECHAR", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
        }
    }
}

private fun DrawScope.drawUrgeCurve(progress: Float) {
    val w = size.width
    val h = size.height
    // Plain pixel values, not dp, so the inset does not scale with screen density.
    val paddingX = 20f
    val paddingY = 20f

    // Build curve points
    fun curveY(t: Float): Float {
        // t² · e^(−6t) peaks at t = 1/3. Dividing by the value at t = 0.33 makes curveY(0.33)
        // 1 and curveY(0) 0. For example, 0.33² · e^(−1.98) ≈ 0.0150 is the divisor. 0.33 of the
        // 90 s run is the 30 s that the "pico ~30s" axis label names.
        val raw = t.pow(2) * exp(-6f * t)
        // The divisor is a constant, so it could be computed once. It is recomputed on every call.
        val peak = 0.33f.pow(2) * exp(-6f * 0.33f)
        return raw / peak
    }

    // Samples 201 points at t = i/200. x maps t linearly across the padded width. y is flipped
    // because canvas y grows downward: curveY 0 lands on the baseline at h − paddingY, and 1 lands
    // at paddingY. For example, with h = 400 the peak sits at y = 20. At t = 1, curveY is
    // e^(−6)/0.0150 ≈ 0.165, so the curve ends about a sixth of the way up rather than on the
    // baseline.
    val steps = 200
    val points = (0..steps).map { i ->
        val t = i.toFloat() / steps
        val x = paddingX + t * (w - 2 * paddingX)
        val y = (h - paddingY) - curveY(t) * (h - 2 * paddingY)
        Offset(x, y)
    }

    // Draw dim background curve (full)
    val fullPath = Path()
    points.forEachIndexed { i, p ->
        if (i == 0) fullPath.moveTo(p.x, p.y) else fullPath.lineTo(p.x, p.y)
    }
    // Drawn first so the highlighted stroke, which is 1 px wider, covers it along the traversed
    // part.
    drawPath(fullPath, WAVE_DIM, style = Stroke(width = 3f, cap = StrokeCap.Round))

    // Draw filled portion
    val endIndex = (progress * steps).toInt().coerceIn(0, steps)
    // At index 0 neither the highlight nor the dot is drawn, so both appear only after progress
    // reaches 1/200, about 0.45 s in.
    if (endIndex > 0) {
        val filledPath = Path()
        // The range is inclusive, so the path ends exactly at the point where the dot is drawn.
        for (i in 0..endIndex) {
            val p = points[i]
            if (i == 0) filledPath.moveTo(p.x, p.y) else filledPath.lineTo(p.x, p.y)
        }
        drawPath(filledPath, WAVE_COLOR, style = Stroke(width = 4f, cap = StrokeCap.Round))

        // Current position dot
        val currentPoint = points[endIndex]
        // A background-coloured disc of half the radius is drawn over it, which leaves a 4 px
        // ring.
        drawCircle(WAVE_COLOR, radius = 8f, center = currentPoint)
        drawCircle(BG, radius = 4f, center = currentPoint)
    }

    // Baseline
    drawLine(TEXT_COLOR.copy(alpha = 0.15f), Offset(paddingX, h - paddingY), Offset(w - paddingX, h - paddingY), strokeWidth = 1f)
}

/**
 * Maps elapsed seconds to texts in 15-second bands, each bound exclusive. For example, 29 gives
 * "Chegando no pico" and 30 gives "O pico passou". Every value of 75 and above, including the
 * final 90, falls to the else branch.
 */
private fun getPhase(elapsed: Int): Phase {
    return when {
        elapsed < 15 -> Phase(
            "A onda está subindo",
            "A fissura tá subindo agora.\nIsso é normal. Não lute contra — observe.",
            "Respire fundo. Sinta os pés no chão.",
        )
        elapsed < 30 -> Phase(
            "Chegando no pico",
            "Esse é o momento mais forte.\nMas já já começa a descer.",
            "Segura firme. Beba um copo d'água. Mude de cômodo.",
        )
        elapsed < 45 -> Phase(
            "O pico passou",
            "A intensidade já caiu.\nVocê está conseguindo.",
            "Percebeu? A onda não cresce pra sempre.",
        )
        elapsed < 60 -> Phase(
            "A onda está descendo",
            "Cada segundo que passa,\na vontade fica mais fraca.",
            "Pense: o que você pode fazer agora? Andar, ligar pra alguém?",
        )
        elapsed < 75 -> Phase(
            "Quase lá",
            "A fissura já perdeu força.\nVocê é mais forte que ela.",
            "A pessoa que você quer ser daqui 6 meses agradece.",
        )
        else -> Phase(
            "Você venceu",
            "90 segundos. A onda passou.\nVocê provou que consegue.",
            "Cada onda surfada torna a próxima menor.",
        )
    }
}
