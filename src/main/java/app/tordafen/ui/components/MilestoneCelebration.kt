/*
 * Tracks streak milestones. One function phrases the days left until the next milestone. The other
 * compares the streak with the last milestone stored in SharedPreferences and, when a higher one
 * is reached, records it and returns a confetti burst.
 */
package app.tordafen.ui.components

import android.content.Context
import nl.dionsegijn.konfetti.core.Party
import nl.dionsegijn.konfetti.core.Position
import nl.dionsegijn.konfetti.core.emitter.Emitter
import nl.dionsegijn.konfetti.core.models.Shape
import nl.dionsegijn.konfetti.core.models.Size
import java.util.concurrent.TimeUnit

internal val MILESTONES = listOf(7, 14, 30, 60, 90, 180, 365)
private const val PREFS_KEY = "last_celebrated_milestone"

/** The days left to the next milestone, e.g. 8 days gives "Faltam 6 dias para o marco de 14 dias". */
fun nextMilestoneCountdown(days: Int): String {
    // MILESTONES must stay ascending. At 365 days or more there is no next milestone.
    val next = MILESTONES.firstOrNull { it > days } ?: return "Todos os marcos alcançados"
    val left = next - days
    return if (left == 1) "Falta 1 dia para o marco de $next dias" else "Faltam $left dias para o marco de $next dias"
}

/** Returns a konfetti Party if a new milestone was just reached, null otherwise */
fun checkMilestone(ctx: Context, currentStreak: Int): Party? {
    val prefs = ctx.getSharedPreferences("tordafen_prefs", Context.MODE_PRIVATE)
    val lastCelebrated = prefs.getInt(PREFS_KEY, 0)
    // Takes the highest milestone crossed. Jumping from nothing celebrated to a 35-day streak
    // records 30, skipping 7 and 14.
    val milestone = MILESTONES.lastOrNull { it <= currentStreak && it > lastCelebrated }
        ?: return null

    // The value is saved before the Party is returned, so a second call with the same streak
    // returns null.
    prefs.edit().putInt(PREFS_KEY, milestone).apply()

    val colors = listOf(
        0xD97706,
        0x12110F,
        0xDC2626,
        0x78716C
    )

    // Three seconds at 50 pieces per second emits about 150 pieces from the horizontal center, 30%
    // down the screen, in all directions.
    return Party(
        emitter = Emitter(duration = 3, TimeUnit.SECONDS).perSecond(50),
        colors = colors,
        position = Position.Relative(0.5, 0.3),
        shapes = listOf(Shape.Square, Shape.Circle),
        size = listOf(Size(8), Size(12), Size(16, 6f)),
        spread = 360,
        speed = 0f,
        maxSpeed = 30f,
        damping = 0.9f
    )
}
