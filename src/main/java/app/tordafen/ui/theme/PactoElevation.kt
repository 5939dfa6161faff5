/*
 * Elevations in dp, from 0.5 for flat cards up to 12.
 */
package app.tordafen.ui.theme

import androidx.compose.ui.unit.dp

object PactoElevation {
    val card = 2.dp
    val cardHero = 8.dp
    val cardFlat = 0.5.dp
    val bottomBar = 12.dp
    val fab = 12.dp
}
