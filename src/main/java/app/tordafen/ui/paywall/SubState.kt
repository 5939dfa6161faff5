package app.tordafen.ui.paywall

import app.tordafen.data.api.SubscriptionDto

/** Estado da assinatura (loading / loaded / error-message). */
sealed interface SubState {
    data object Loading : SubState
    data class Loaded(val sub: SubscriptionDto) : SubState
    /**
     * The message is never null because refresh supplies a fallback text.
     */
    data class Error(val message: String) : SubState
}
