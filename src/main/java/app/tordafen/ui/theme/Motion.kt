/*
 * Shared animation settings: hold, celebration, card-enter, count-up and pulse durations, the card
 * stagger delay, the pulse alpha range of 0.4 to 1.0, and the count-up easing.
 */
package app.tordafen.ui.theme

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing

object Motion {
    const val PledgeHoldDuration = 3000
    const val CelebrationDuration = 4000L
    const val CardStaggerDelay = 60L
    const val CardEnterDuration = 350
    const val CountUpDuration = 1200
    const val PulseDuration = 2000
    const val PulseMinAlpha = 0.4f
    const val PulseMaxAlpha = 1.0f
    const val FabPulseDuration = 1500
    val CountUpEasing: Easing = FastOutSlowInEasing
}
