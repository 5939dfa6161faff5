package app.tordafen

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.tordafen.data.api.RetrofitClient
import app.tordafen.data.api.TordaFenApi
import app.tordafen.data.auth.AuthStore
import app.tordafen.session.FreeChoiceStore
import app.tordafen.session.PaywallChoice
import app.tordafen.session.PostAuth
import app.tordafen.session.SessionGuard
import app.tordafen.session.WorkManagerPostAuthScheduler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Routes the app between Auth, Paywall and Home from the session and the subscription. */
class RootViewModel(private val app: Application) : AndroidViewModel(app) {
    private val store = AuthStore.get(app)
    private val api: TordaFenApi = RetrofitClient.api(app)
    private val freeChoice = FreeChoiceStore(app)

    private val _route = MutableStateFlow<Route>(Route.Loading)
    val route: StateFlow<Route> = _route.asStateFlow()
    val tier: StateFlow<String> = store.tierFlow.stateIn(viewModelScope, SharingStarted.Eagerly, "FREE")
    private val _isRiskHour = MutableStateFlow(false)
    val isRiskHour: StateFlow<Boolean> = _isRiskHour.asStateFlow()

    init {
        decide()
    }

    /**
     * Blank token → Auth. Otherwise the subscription decides, and saves the tier; a failed call
     * counts as unpaid, unless it ended the session.
     */
    fun decide() {
        viewModelScope.launch {
            if (store.tokenFlow.first().isNullOrBlank()) {
                _route.value = Route.Auth
                return@launch
            }
            val email = store.emailFlow.first()
            val sub = runCatching { api.subscription() }.getOrNull()
            if (sub == null && store.tokenFlow.first().isNullOrBlank()) {
                _route.value = Route.Auth
                return@launch
            }
            val active = sub?.isActive == true
            val trialing = sub?.isTrialing == true
            if (sub != null) store.saveTier(sub.tier)
            if (PaywallChoice.shouldForgetChoice(active, trialing)) freeChoice.set(email, false)
            _route.value = PaywallChoice.route(active, trialing, freeChoice.hasChosenFree(email))
        }
    }

    /** "Continuar grátis": remembers the free choice, so the next decide() keeps Home. */
    fun goHome() {
        viewModelScope.launch {
            freeChoice.set(store.emailFlow.first(), true)
            _route.value = Route.Home
        }
    }

    /** The plans, from Home, whatever the free choice. */
    fun openPaywall() {
        _route.value = Route.Paywall
    }

    fun onAuthenticated() {
        PostAuth.run(WorkManagerPostAuthScheduler(app))
        decide()
    }

    /** A logout done elsewhere (Settings, Paywall, a 401) shows Auth on the next resume. */
    fun refreshOnResume() {
        viewModelScope.launch {
            SessionGuard.routeOnTokenChange(route.value, store.tokenFlow.first())?.let { _route.value = it }
        }
    }

    fun checkRiskHour(ctx: Context) {
        viewModelScope.launch {
            runCatching { RetrofitClient.api(ctx).riskWindows() }
                .onSuccess { _isRiskHour.value = inRiskWindow(it.windows) }
        }
    }
}
