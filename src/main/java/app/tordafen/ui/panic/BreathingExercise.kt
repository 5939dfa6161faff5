/*
 * Runs a guided breathing session of four cycles, then shows a completion screen with a close
 * button. BreathingExercise holds all the state. One coroutine takes each cycle through every
 * BreathPhase in declaration order. It animates a circle's scale while breathing in or out, and
 * only waits while holding. A second coroutine restarts whenever the phase or cycle changes and
 * ticks a per-second countdown. ActiveBreathingContent draws from these values on each
 * recomposition, and FinishedContent replaces it once the driver loop sets the finished flag.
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

private const val TOTAL_CYCLES = 4
private val BG = Color(0xFFF5F3F0)
private val CIRCLE_COLOR = Color(0xFFD97706)
private val TEXT_COLOR = Color(0xFF12110F)

@Composable
fun BreathingExercise(onClose: () -> Unit) {
    var cycle by remember { mutableIntStateOf(1) }
    var phase by remember { mutableStateOf(BreathPhase.INSPIRE) }
    var countdown by remember { mutableIntStateOf(BreathPhase.INSPIRE.durationSeconds) }
    var finished by remember { mutableStateOf(false) }
    // Starts at 0.3, the same value the breathing-out animation returns to, so every cycle grows
    // from and shrinks back to the same minimum.
    val circleScale = remember { Animatable(0.3f) }

    // Keyed on Unit, so the sequence runs once while the composable stays in composition. Leaving
    // composition cancels it, and the remembered state is discarded with it.
    LaunchedEffect(Unit) {
        repeat(TOTAL_CYCLES) { c ->
            cycle = c + 1
            for (p in BreathPhase.entries) {
                phase = p
                countdown = p.durationSeconds
                // animateTo suspends until the tween ends, so each branch lasts about
                // durationSeconds; a 4-second phase gives a 4000 ms linear tween. Holding leaves
                // the scale where the previous animation put it.
                when (p) {
                    BreathPhase.INSPIRE -> circleScale.animateTo(
                        1f,
                        animationSpec = tween(p.durationSeconds * 1000, easing = LinearEasing),
                    )
                    BreathPhase.EXPIRE -> circleScale.animateTo(
                        0.3f,
                        animationSpec = tween(p.durationSeconds * 1000, easing = LinearEasing),
                    )
                    BreathPhase.SEGURE -> delay(p.durationSeconds * 1000L)
                }
            }
        }
        finished = true
    }

    // contagem regressiva
    LaunchedEffect(phase, cycle) {
        countdown = phase.durationSeconds
        for (remaining in phase.durationSeconds downTo 1) {
            countdown = remaining
            delay(1000)
        }
        countdown = 0
    }

    Box(
        Modifier.fillMaxSize().background(BG),
        contentAlignment = Alignment.Center,
    ) {
        if (finished) {
            FinishedContent(onClose)
        } else {
            // Reading circleScale.value here makes this composable recompose on every animation
            // frame.
            ActiveBreathingContent(phase, countdown, cycle, TOTAL_CYCLES, circleScale.value)
        }
    }
}

@Composable
private fun ActiveBreathingContent(
    phase: BreathPhase,
    countdown: Int,
    cycle: Int,
    totalCycles: Int,
    scale: Float,
) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Ciclo $cycle de $totalCycles",
            color = TEXT_COLOR.copy(alpha = 0.7f),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(48.dp))

        Box(Modifier.size(240.dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize()) {
                // In the 240 dp box the full radius is 120 dp, so scale 0.3 gives 36 dp and scale
                // 1 fills the faint outer disc drawn first.
                val r = (size.minDimension / 2f) * scale
                drawCircle(CIRCLE_COLOR.copy(alpha = 0.25f), radius = size.minDimension / 2f)
                drawCircle(CIRCLE_COLOR, radius = r)
            }
            // Drawn in the background colour so the number stands out against the filled circle.
            Text(
                "$countdown",
                color = BG, fontSize = 48.sp, fontWeight = FontWeight.Bold
            )
        }

        Spacer(Modifier.height(48.dp))
        Text(
            phase.label,
            color = TEXT_COLOR, fontSize = 36.sp, fontWeight = FontWeight.Bold,
            letterSpacing = 4.sp,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            when (phase) {
                BreathPhase.INSPIRE -> "Puxa o ar pelo nariz..."
                BreathPhase.SEGURE -> "Segura o ar..."
                BreathPhase.EXPIRE -> "Solta pela boca devagar..."
            },
            color = TEXT_COLOR.copy(alpha = 0.7f), fontSize = 16.sp,
        )
    }
}

@Composable
private fun FinishedContent(onClose: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Você conseguiu.",
            color = TEXT_COLOR,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "Respira normal agora.",
            color = TEXT_COLOR.copy(alpha = 0.85f),
            fontSize = 20.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(48.dp))
        // The only exit from the finished screen; onClose is passed straight through from
        // BreathingExercise.
        Button(
            onClick = onClose,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(20.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = CIRCLE_COLOR, contentColor = Color.White
            ),
        ) {
            Text("Fechar", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}
