package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Stand-in for activity-compose's BackHandler: while [enabled], the activity's back press calls
 * [onBack] instead of finishing. The innermost (last composed) enabled handler wins.
 */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalContext.current as ComponentActivity
    val callback = remember { ComponentActivity.BackCallback(enabled, onBack) }
    SideEffect {
        callback.enabled = enabled
        callback.onBack = onBack
    }
    DisposableEffect(activity, callback) {
        activity.backCallbacks += callback
        onDispose { activity.backCallbacks -= callback }
    }
}
