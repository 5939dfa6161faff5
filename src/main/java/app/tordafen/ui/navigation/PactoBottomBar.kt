/*
 * Renders a Material 3 navigation bar with one item for each Tab entry and highlights the entry
 * equal to selectedTab. The caller owns the selection: a click only reports the tab through
 * onTabSelected, and the highlight moves only when the caller passes a new selectedTab.
 */
package app.tordafen.ui.navigation

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.tordafen.ui.theme.PactoElevation
import app.tordafen.ui.theme.acid
import app.tordafen.ui.theme.mutedLight

/** Bottom navigation bar with white background, brand colors, and blurred shadow. */
@Composable
fun PactoBottomBar(
    selectedTab: Tab,
    onTabSelected: (Tab) -> Unit,
) {
    // The shadow uses the theme's bottom-bar elevation and a shape rounded only at the top
    // corners, while tonal elevation is zero over a fixed white container.
    NavigationBar(
        modifier = Modifier.shadow(
            elevation = PactoElevation.bottomBar,
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        ),
        containerColor = Color.White,
        tonalElevation = 0.dp,
    ) {
        // Items follow enum declaration order, so reordering the Tab constants reorders the bar.
        Tab.entries.forEach { tab ->
            val selected = tab == selectedTab
            // The label doubles as the icon's content description, so screen readers announce the
            // same text that is shown. The selected item gets acid colors, a 10%-alpha acid
            // indicator and bold text. Other items use mutedLight with medium weight.
            NavigationBarItem(
                selected = selected,
                onClick = { onTabSelected(tab) },
                icon = {
                    Icon(
                        imageVector = tab.icon,
                        contentDescription = tab.label,
                        modifier = Modifier.size(24.dp),
                    )
                },
                label = {
                    Text(
                        text = tab.label,
                        fontSize = 11.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    )
                },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = acid,
                    selectedTextColor = acid,
                    indicatorColor = acid.copy(alpha = 0.1f),
                    unselectedIconColor = mutedLight,
                    unselectedTextColor = mutedLight,
                ),
            )
        }
    }
}
