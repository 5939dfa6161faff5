/*
 * Maps a streak length in days to the highest badge it has earned, and draws that badge as a white
 * label on a pill-shaped acid surface. currentBadge relies on ALL_BADGES being sorted by ascending
 * minDays.
 */
package app.tordafen.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.tordafen.ui.theme.acid

/**
 * Entries must stay sorted by minDays in ascending order, because currentBadge takes the last
 * entry whose threshold is met.
 */
val ALL_BADGES = listOf(
    PactoBadge("survivor",      "SOBREVIVENTE",  7),
    PactoBadge("resistant",     "RESISTENTE",    14),
    PactoBadge("armored",       "BLINDADO",      30),
    PactoBadge("fortress",      "FORTALEZA",     90),
    PactoBadge("indestructible","INDESTRUTÍVEL",180),
    PactoBadge("legend",        "LENDA",         365),
)

/**
 * Returns null below 7 days. For example, 45 days passes the thresholds 7, 14 and 30 but not 90,
 * so the result is the "BLINDADO" badge.
 */
fun currentBadge(days: Int): PactoBadge? =
    ALL_BADGES.lastOrNull { days >= it.minDays }

@Composable
fun BadgeChip(badge: PactoBadge, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = acid
    ) {
        Text(
            text = badge.label,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 1.5.sp
        )
    }
}
