/*
 * Entrance, count-up and pulse animations for cards, each driven by animation state that survives
 * recomposition. AnimatedCardEntrance and animatedIntAsState each hold an Animatable that a
 * LaunchedEffect moves toward its target. MilestoneFlash instead loops an infinite transition. The
 * entrance and the flash read their animated values inside graphicsLayer, so a frame's change only
 * redraws the layer.
 */
package app.tordafen.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.tordafen.ui.theme.Motion
import app.tordafen.ui.theme.acid
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/** Fades and slides a card in, [slot] × [Motion.CardStaggerDelay] after it is first shown. */
@Composable
fun AnimatedCardEntrance(slot: Int, content: @Composable () -> Unit) {
    // Starting at 0 keeps the card fully transparent and offset while the stagger delay runs.
    val progress = remember { Animatable(0f) }
    // Keyed on Unit, the animation plays once per entry into composition; leaving and coming back
    // replays it from 0.
    LaunchedEffect(Unit) {
        // The wait grows with the slot: slot 0 starts at once, slot 3 waits three stagger delays.
        delay(slot * Motion.CardStaggerDelay)
        progress.animateTo(1f, tween(Motion.CardEnterDuration, easing = FastOutSlowInEasing))
    }
    Box(Modifier.graphicsLayer {
        alpha = progress.value
        // The offset shrinks as progress rises: at 0 the card sits 24dp low, at 0.5 it sits 12dp
        // low, and at 1 it is in place.
        translationY = (1f - progress.value) * 24.dp.toPx()
    }) { content() }
}

/** Counts from 0 (then from the last value) toward [target] over [Motion.CountUpDuration]. */
@Composable
fun animatedIntAsState(target: Int): State<Int> {
    // The first target counts up from 0; later targets start from whatever value is showing, even
    // mid-animation.
    val value = remember { Animatable(0f) }
    // A new target cancels the running effect and animates on from the current value.
    LaunchedEffect(target) {
        value.animateTo(target.toFloat(), tween(Motion.CountUpDuration, easing = Motion.CountUpEasing))
    }
    // derivedStateOf rounds the float, so readers recompose only when the whole number changes,
    // for example 41.4 to 41.6 turns 41 into 42.
    return remember { derivedStateOf { value.value.roundToInt() } }
}

/** A label whose alpha pulses between [Motion.PulseMinAlpha] and [Motion.PulseMaxAlpha]. */
@Composable
fun MilestoneFlash(text: String, fontSize: Int, modifier: Modifier = Modifier) {
    // RepeatMode.Reverse sends alpha from min to max and back again, rather than jumping back to
    // min on each cycle.
    val alpha by rememberInfiniteTransition(label = "milestoneFlash").animateFloat(
        initialValue = Motion.PulseMinAlpha,
        targetValue = Motion.PulseMaxAlpha,
        animationSpec = infiniteRepeatable(tween(Motion.PulseDuration, easing = EaseInOutSine), RepeatMode.Reverse),
        label = "milestoneFlashAlpha"
    )
    Text(
        text,
        modifier = modifier.graphicsLayer { this.alpha = alpha },
        color = acid,
        fontSize = fontSize.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 1.sp
    )
}
