package app.tordafen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.tordafen.ui.components.PanicFab
import app.tordafen.ui.navigation.Tab

@Composable
fun MainPanicFab(
    selectedTab: MutableState<Tab>,
    overlay: MutableState<Overlay>,
    riskHour: State<Boolean>,
) {

    // FAB de pânico — escondido na tab Comunidade.
    if (selectedTab.value != Tab.Comunidade) {
        // Tapping opens the panic overlay. riskHour is re-read on every recomposition, so the FAB
        // tracks changes.
        PanicFab(onTap = { overlay.value = Overlay.Panic }, pulse = riskHour.value)
    }

}
