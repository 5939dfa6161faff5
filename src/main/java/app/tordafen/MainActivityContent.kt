package app.tordafen

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The Composable body hosted by [MainActivity]. Observes
 * [RootViewModel.route] and listens for lifecycle ON_RESUME transitions to
 * trigger a fresh session probe.
 */
internal class MainActivityContent(private val activity: MainActivity) {
    @Composable
    fun Content() {
        val vm: RootViewModel = viewModel()
        val route = vm.route.collectAsState()

        // ON_RESUME re-probe. The first resume fires at startup and is
        // skipped; every later resume calls refreshOnResume().
        val lifecycle = LocalLifecycleOwner.current
        // Keyed on lifecycle and vm. If either changes, the old observer is removed and a new one
        // is added with its own fresh skip flag.
        DisposableEffect(lifecycle, vm) {
            var skippedFirstResume = false
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    if (skippedFirstResume) {
                        vm.refreshOnResume()
                    } else {
                        skippedFirstResume = true
                    }
                }
            }
            // A lifecycle that is already resumed replays ON_RESUME to a newly added observer, so
            // that first delivery is the one skipped.
            lifecycle.lifecycle.addObserver(observer)
            // Removing the observer stops a disposed effect from calling refreshOnResume again.
            onDispose { lifecycle.lifecycle.removeObserver(observer) }
        }

        // Overlay state: one active overlay at a time.
        val overlay = remember { mutableStateOf<Overlay>(Overlay.None) }

        // Reset overlays whenever the route changes.
        LaunchedEffect(route.value) { overlay.value = Overlay.None }

        Surface(
            modifier = Modifier.fillMaxSize(),
            color = BG,
        ) {
            // overlay is held here rather than in the screen so that the route reset above can
            // clear it.
            MainContent(activity, vm, overlay, route)
        }
    }
}
