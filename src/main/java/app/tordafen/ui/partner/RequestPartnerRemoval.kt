/*
 * Asks the API to start removing a partner, then shows either a cooldown notice or a failure
 * notice.
 */
package app.tordafen.ui.partner

import androidx.compose.runtime.MutableState

import app.tordafen.data.api.PartnerDto
import app.tordafen.data.api.TordaFenApi

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun requestPartnerRemoval(
    api: TordaFenApi,
    partner: PartnerDto,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    partners: MutableState<List<PartnerDto>>,
    error: MutableState<String?>,
) {
    // Cancellation is rethrown instead of being shown as a failure notice.
    runCatching { api.partnerRequestRemoval(partner.id) }
        .onSuccess { notice.value = "Cooldown iniciado. Padrinho será removido em ${"24h"}." }
        .onFailure { e -> if (e is CancellationException) throw e; notice.value = "Falha: ${e.message}" }
    // Reloads the list whether or not the request succeeded, unless the coroutine was cancelled.
    reloadPartners(scope, loading, api, partners, error)
}
