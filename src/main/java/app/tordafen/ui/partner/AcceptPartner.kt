package app.tordafen.ui.partner

import androidx.compose.runtime.MutableState

import app.tordafen.data.api.PartnerDto
import app.tordafen.data.api.TordaFenApi

import kotlinx.coroutines.CoroutineScope

/**
 * Accepts an invitation. On success the partner list is reloaded;
 * on failure a notice with the error is shown.
 */
private suspend fun acceptPartner(
    scope: CoroutineScope,
    api: TordaFenApi,
    partner: PartnerDto,
    loading: MutableState<Boolean>,
    partners: MutableState<List<PartnerDto>>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
) {
    // Errors from the accept call become a notice instead of propagating; the partner list reloads
    // only after a successful accept.
    runCatching { api.partnerAccept(partner.id) }
        .onSuccess { reloadPartners(scope, loading, api, partners, error) }
        .onFailure { e -> notice.value = "Falha: ${e.message}" }
}
