/*
 * Holds the app's colour palette, its gradient brushes and a Material 3 light colour scheme built
 * from them. PactoTheme passes that scheme to MaterialTheme. Because it is the only scheme
 * defined, content always renders in light colours.
 */
package app.tordafen.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

val ink = Color(0xFF12110F)
/** 1 dp hairlines and borders: the light scheme's outline colour. */
val inkLine = Color(0xFFE0DDD8)
val InkSoft = Color(0xFF1C1917)
val Surface = Color(0xFFFFFFFF)
val paper = Color(0xFFFAF9F7)
val paperWarm = Color(0xFFF5F3F0)
val acid = Color(0xFFD97706)
val AcidDark = Color(0xFFB45309)
val AcidLight = Color(0xFFF59E0B)

val AcidPale = Color(0xFFFFF7ED)

val blood = Color(0xFFDC2626)
val BloodDark = Color(0xFFB91C1C)

val muted = Color(0xFF78716C)
val mutedLight = Color(0xFFA8A29E)

val money = Color(0xFF16A34A)
val moneyDark = Color(0xFF15803D)
val MoneyLight = Color(0xFFF0FDF4)
val moneyPale = Color(0xFFDCFCE7)

/**
 * The gradient goes pale, then deeper, then pale again, so it is strongest in the middle and
 * matches at the top and bottom edges.
 */
val heroCardGradient = Brush.verticalGradient(
    colors = listOf(
        AcidPale,
        Color(0xFFFFECD0),
        AcidPale
    )
)

val CofreCardGradient = Brush.verticalGradient(
    colors = listOf(
        Color(0xFFECFDF5),
        Color(0xFFD1FAE5),
        Color(0xFFECFDF5)
    )
)

/**
 * An infinite end offset stretches to the drawn size. The gradient therefore runs along the full
 * diagonal, from top-left to bottom-right.
 */
val AcidGradient = Brush.linearGradient(
    colors = listOf(AcidLight, acid, AcidDark),
    start = Offset.Zero,
    end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
)

/**
 * With the default start and end, this also runs along the same full diagonal.
 */
val PanicGradient = Brush.linearGradient(
    colors = listOf(blood, BloodDark)
)

/**
 * This scheme is private, so it is only reachable through PactoTheme.
 */
private val LightScheme = lightColorScheme(
    primary = acid,
    onPrimary = Color.White,
    secondary = ink,
    onSecondary = Color.White,
    background = paper,
    onBackground = ink,
    surface = Surface,
    onSurface = ink,
    surfaceVariant = Color(0xFFF0EDEA),
    onSurfaceVariant = ink,
    error = blood,
    onError = Color.White,
    outline = inkLine,
    outlineVariant = Color(0xFFEBE8E3)
)

@Composable
fun PactoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightScheme, content = content)
}
