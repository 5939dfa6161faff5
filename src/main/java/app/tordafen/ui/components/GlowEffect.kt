/*
 * Adds a pulsing halo behind any composable. An infinite transition moves an alpha back and forth
 * between the Motion pulse bounds, and drawBehind paints a translucent rounded rectangle that
 * extends past the element's bounds using that alpha. The alpha is read inside the draw lambda, so
 * each animation frame triggers a redraw of this layer.
 */
package app.tordafen.ui.components

import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.tordafen.ui.theme.Motion
import app.tordafen.ui.theme.acid

@Composable
fun Modifier.acidGlow(
    color: Color = acid,
    radius: Dp = 16.dp,
    enabled: Boolean = true
): Modifier {
    // When disabled, no transition is created and the modifier is returned unchanged, so nothing
    // is drawn.
    if (!enabled) return this

    val infiniteTransition = rememberInfiniteTransition(label = "glow")
    val alpha by infiniteTransition.animateFloat(
        initialValue = Motion.PulseMinAlpha,
        targetValue = Motion.PulseMaxAlpha,
        animationSpec = infiniteRepeatable(
            animation = tween(Motion.PulseDuration, easing = EaseInOutSine),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glowAlpha"
    )

    return drawBehind {
        drawIntoCanvas { canvas ->
            val paint = Paint().apply {
                // Opacity is scaled to a quarter of the animated value. For example, an alpha of
                // 0.8 paints at 0.2.
                this.color = color.copy(alpha = alpha * 0.25f)
            }
            // The radius is used both as the outward extension on every side and as the corner
            // radius. At density 1, 16.dp on a 100×40 px box paints a 132×72 px rectangle starting
            // at (-16,-16).
            val extra = radius.toPx()
            canvas.drawRoundRect(
                left = -extra,
                top = -extra,
                right = size.width + extra,
                bottom = size.height + extra,
                radiusX = extra,
                radiusY = extra,
                paint = paint
            )
        }
    }
}
