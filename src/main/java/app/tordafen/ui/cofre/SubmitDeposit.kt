package app.tordafen.ui.cofre

import androidx.compose.runtime.MutableState

import app.tordafen.data.api.CreateDepositDto
import app.tordafen.data.api.TordaFenApi
import app.tordafen.data.api.VaultSummaryDto

import kotlinx.coroutines.CoroutineScope

/**
 * cents and note go to the API unchanged, with no range or blank check here.
 */
private suspend fun submitDeposit(
    api: TordaFenApi,
    cents: Int,
    note: String,
    showAddDeposit: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    summary: MutableState<VaultSummaryDto?>,
) {
    // A failed deposit is ignored; the sheet closes and the summary reloads either way.
    runCatching {
        api.createDeposit(CreateDepositDto(cents, note))
    }
    showAddDeposit.value = false
    // Runs only after the create call returns, so a saved deposit appears in the reloaded summary.
    reload(scope, loading, error, api, summary)
}
