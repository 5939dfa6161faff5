/*
 * Wraps a lifecycle observer as a Compose disposable result, so disposing the effect removes that
 * observer from the owner's lifecycle.
 */
package app.tordafen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    public override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
