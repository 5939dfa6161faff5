/*
 * Shows a daily pledge card: the user presses and holds a ring until it fills over
 * Motion.PledgeHoldDuration. When it fills, today's date is saved to shared preferences, haptics
 * fire and the card shrinks to a small confirmation row. The pointer handler only flips the
 * holding state. Two LaunchedEffects keyed on holding react to it: one drives the progress
 * Animatable and finishes the pledge, the other ticks haptics while the press lasts. The Canvas
 * and the label read progress during composition and drawing, so they follow the animation frame
 * by frame.
 */
package app.tordafen.ui.pledge

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.tordafen.ui.theme.AcidDark
import app.tordafen.ui.theme.AcidLight
import app.tordafen.ui.theme.Haptics
import app.tordafen.ui.theme.Motion
import app.tordafen.ui.theme.PactoElevation
import app.tordafen.ui.theme.PactoShape
import app.tordafen.ui.theme.acid
import app.tordafen.ui.theme.ink
import app.tordafen.ui.theme.inkLine
import app.tordafen.ui.theme.muted
import app.tordafen.ui.theme.mutedLight
import kotlinx.coroutines.delay
import java.time.LocalDate

/**
 * The stored value is a LocalDate string in ISO year-month-day form, compared as plain text with
 * today's string.
 */
private const val PREFS_KEY = "last_pledge_date"

@Composable
fun DailyPledgeCard() {
    val context = LocalContext.current
    val view = LocalView.current
    // Remembered so the preferences lookup runs once per composition of this card rather than on
    // every recomposition.
    val prefs = remember { context.getSharedPreferences("tordafen_prefs", Context.MODE_PRIVATE) }
    val today = LocalDate.now().toString()
    // Read only when first composed; a missing key falls back to a default that can never equal a
    // date string, so the card starts in its holding form.
    var pledgedToday by remember { mutableStateOf(prefs.getString(PREFS_KEY, "") == today) }
    var holding by remember { mutableStateOf(false) }
    // Runs from 0 to 1 and feeds both the arc sweep and the percent label.
    val progress = remember { Animatable(0f) }

    // Each change of holding cancels the running block and starts a new one. Releasing mid-fill
    // cancels animateTo, so the pledge lines after it never run, and the new run eases back to
    // empty. For example, releasing at 0.6 animates 0.6 to 0 over 200 ms.
    LaunchedEffect(holding) {
        if (holding) {
            // Restarts from empty even if a previous 200 ms rewind was still running when the new
            // press began.
            progress.snapTo(0f)
            progress.animateTo(1f, tween(Motion.PledgeHoldDuration, easing = LinearEasing))
            // Reached only when the fill ran to 1 without being cancelled; flipping this state
            // swaps the UI to the confirmation row.
            pledgedToday = true
            prefs.edit().putString(PREFS_KEY, today).apply()
            Haptics.confirm(view)
            Haptics.tickPattern(context, 3)
        } else if (progress.value < 1f) {
            progress.animateTo(0f, tween(200))
        }
    }

    // The first tick comes 500 ms into the press and then one every 500 ms. The loop stops when a
    // change of holding cancels this block.
    LaunchedEffect(holding) {
        if (!holding) return@LaunchedEffect
        delay(500L)
        while (holding) {
            Haptics.tick(view)
            delay(500L)
        }
    }

    // The pledged branch returns early, so the hold ring and its gesture handler are not composed
    // at all.
    if (pledgedToday) {
        androidx.compose.material3.Surface(
            shape = PactoShape.card,
            color = Color.White,
            shadowElevation = PactoElevation.cardFlat,
            modifier = Modifier.fillMaxWidth(),
        ) {
            androidx.compose.foundation.layout.Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                androidx.compose.material3.Icon(
                    imageVector = Icons.Rounded.CheckCircle,
                    contentDescription = null,
                    tint = acid,
                    modifier = Modifier.size(20.dp),
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    "Pacto de hoje feito",
                    color = ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        return
    }

    androidx.compose.material3.Surface(
        shape = PactoShape.card,
        color = Color.White,
        shadowElevation = PactoElevation.card,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "PACTO DIÁRIO",
                color = acid,
                fontSize = 10.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 2.sp,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "\"Hoje eu escolho não apostar.\"",
                color = ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Spacer(Modifier.height(24.dp))

            // pointerInput(Unit) installs the detector once and keeps it across recompositions; it
            // talks to the effects above only by writing holding.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .size(96.dp)
                    .pointerInput(Unit) {
                        // holding goes false on release and also when the press is cancelled,
                        // since tryAwaitRelease returns either way, and when a finished pledge
                        // removes this box while it is still held.
                        detectTapGestures(
                            onPress = {
                                holding = true
                                try { tryAwaitRelease() } finally { holding = false }
                            },
                        )
                    },
            ) {
                // The faint track circle is always drawn; the gradient arc is layered over it.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    drawCircle(
                        color = inkLine.copy(alpha = 0.5f),
                        style = Stroke(width = 5.dp.toPx(), cap = StrokeCap.Round),
                    )
                    // The arc starts at -90 degrees, the top, and sweeps clockwise in proportion
                    // to progress, for example 0.25 gives 90 degrees.
                    if (progress.value > 0f) {
                        drawArc(
                            brush = Brush.sweepGradient(
                                listOf(AcidLight, acid, AcidDark),
                            ),
                            startAngle = -90f,
                            sweepAngle = progress.value * 360f,
                            useCenter = false,
                            style = Stroke(width = 5.dp.toPx(), cap = StrokeCap.Round),
                        )
                    }
                }
                // Above 0.01 the label shows a truncated percentage, e.g. 0.456 gives "45%"; below
                // it, the prompt appears. The same threshold switches color, size and letter
                // spacing together.
                Text(
                    text = if (progress.value > 0.01f) "${(progress.value * 100).toInt()}%" else "SEGURAR",
                    color = if (progress.value > 0.01f) acid else muted,
                    fontSize = if (progress.value > 0.01f) 18.sp else 11.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = if (progress.value > 0.01f) 0.sp else 1.sp,
                )
            }

            Spacer(Modifier.height(12.dp))
            Text(
                "Segure 3 segundos",
                color = mutedLight,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
