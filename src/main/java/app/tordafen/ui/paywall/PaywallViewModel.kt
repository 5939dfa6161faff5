package app.tordafen.ui.paywall

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.tordafen.data.api.RetrofitClient
import app.tordafen.data.api.TordaFenApi
import app.tordafen.data.auth.AuthStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class PaywallViewModel(app: Application) : AndroidViewModel(app) {

    private val api: TordaFenApi = RetrofitClient.api(app)
    private val store = AuthStore.get(app)

    private val _sub = MutableStateFlow<SubState>(SubState.Loading)
    val sub: StateFlow<SubState> = _sub.asStateFlow()

    // Url de checkout pronta para abrir; volta a Idle depois de consumida.
    private val _checkout = MutableStateFlow<CheckoutState>(CheckoutState.Idle)
    val checkout: StateFlow<CheckoutState> = _checkout.asStateFlow()

    init { refresh() }

    fun refresh() {
        // Set before launching, so the screen shows loading even over an earlier result; with
        // overlapping refreshes the last call to finish wins.
        _sub.value = SubState.Loading
        viewModelScope.launch {
            runCatching { api.subscription() }
                .onSuccess { _sub.value = SubState.Loaded(it) }
                .onFailure { _sub.value = SubState.Error(it.message ?: "Falha ao carregar assinatura.") }
        }
    }

    /** Limpa a sessão salva e então chama [after]. */
    fun logout(after: () -> Unit) {
        viewModelScope.launch {
            // The session is cleared before after runs, and after is skipped if the scope is
            // cancelled first.
            store.clear()
            after()
        }
    }

    /** Monta a url de checkout da Hotmart com o e-mail da conta, se houver. */
    fun startCheckout(plan: PaywallCopy.Plan) {
        viewModelScope.launch {
            // A failed email read falls back to null, giving a checkout link without email instead
            // of an error.
            val email = runCatching { store.emailFlow.first() }.getOrNull()
            // StateFlow skips equal values, so the same plan chosen again before consumedCheckout
            // does not emit again.
            _checkout.value = CheckoutState.Ready(PaywallCopy.hotmartCheckoutUrl(plan, email))
        }
    }

    /** Marca a url de checkout como consumida. */
    fun consumedCheckout() { _checkout.value = CheckoutState.Idle }
}

/** Checkout: nada a abrir, ou a url pronta para o navegador. */
sealed interface CheckoutState {
    data object Idle : CheckoutState
    data class Ready(val url: String) : CheckoutState
}
