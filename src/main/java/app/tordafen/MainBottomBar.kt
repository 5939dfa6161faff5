package app.tordafen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.tordafen.ui.navigation.PactoBottomBar
import app.tordafen.ui.navigation.Tab

/**
 * Selection writes straight into the caller's state; the bar itself holds no tab state.
 */
@Composable
fun MainBottomBar(selectedTab: MutableState<Tab>) {

    // ─── Bottom bar ────────────────────────────────────────────────
    PactoBottomBar(
        selectedTab = selectedTab.value,
        onTabSelected = { selectedTab.value = it },
    )

}
