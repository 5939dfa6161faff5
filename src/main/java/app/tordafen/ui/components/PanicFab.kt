/*
 * Renders a rounded, blood-colored extended floating action button that calls onTap when clicked
 * and, while pulse is true, grows and shrinks without end. An infinite transition drives a float
 * that feeds the scale modifier, which sits after the tinted shadow in the modifier chain.
 */
package app.tordafen.ui.components

import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.tordafen.ui.theme.Motion
import app.tordafen.ui.theme.blood
import app.tordafen.ui.theme.PactoElevation

/**
 * The panic floating action button. Pulses gently while [pulse] is true.
 */
@Composable
fun PanicFab(
    onTap: () -> Unit,
    pulse: Boolean = false,
    modifier: Modifier = Modifier
) {
    val transition = rememberInfiniteTransition(label = "panicFab")
    // With pulse false both ends are 1f, so the animation runs but the scale stays at 1. With
    // pulse true it swings from 1 to 1.06 (6% larger) and back, each leg lasting
    // Motion.FabPulseDuration.
    val scale by transition.animateFloat(
        initialValue = 1f,
        targetValue = if (pulse) 1.06f else 1f,
        animationSpec = infiniteRepeatable(
            tween(Motion.FabPulseDuration, easing = EaseInOutSine),
            RepeatMode.Reverse
        ),
        label = "fabPulse"
    )
    // Shadow comes before scale, so the pulse resizes the button inside the shadow layer, not the
    // shadow's outline. Both use the same 20.dp corner shape, so the shadow matches the button.
    ExtendedFloatingActionButton(
        onClick = onTap,
        modifier = modifier
            .shadow(
                PactoElevation.fab,
                RoundedCornerShape(20.dp),
                spotColor = blood.copy(alpha = 0.4f)
            )
            .scale(scale),
        shape = RoundedCornerShape(20.dp),
        containerColor = blood,
        contentColor = Color.White,
        content = panicFabContent
    )
}
