/*
 * Declares the fixed set of bottom-bar destinations, each pairing a visible label with a filled
 * Material icon; declaration order is display order in the bar.
 */
package app.tordafen.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.School
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Bottom navigation tabs — the four destinations surfaced by the bar.
 */
enum class Tab(val label: String, val icon: ImageVector) {
    Inicio("Início", Icons.Filled.Home),
    Trilha("Trilha", Icons.Filled.School),
    Comunidade("Comunidade", Icons.Filled.Forum),
    Mais("Mais", Icons.Filled.MoreHoriz),
}
