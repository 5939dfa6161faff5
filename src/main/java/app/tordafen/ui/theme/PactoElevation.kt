package app.tordafen.ui.theme

import androidx.compose.ui.unit.dp

/**
 * The card tiers go from flat 0.5.dp to default 2.dp to hero 8.dp.
 */
object PactoElevation {
    val Card = 2.dp
    val CardHero = 8.dp
    val CardFlat = 0.5.dp
    val BottomBar = 12.dp
    val Fab = 12.dp
}
