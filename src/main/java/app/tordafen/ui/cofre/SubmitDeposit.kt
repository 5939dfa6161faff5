package app.tordafen.ui.cofre

import androidx.compose.runtime.MutableState

import app.tordafen.data.api.CreateDepositDto
import app.tordafen.data.api.TordaFenApi
import app.tordafen.data.api.VaultSummaryDto

import kotlinx.coroutines.CoroutineScope

/**
 * cents and note go to the API unchanged, with no range or blank check here.
 */
internal suspend fun submitDeposit(
    api: TordaFenApi,
    cents: Int,
    note: String?,
    showAddDeposit: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    summary: MutableState<VaultSummaryDto?>,
) {
    // The sheet closes and the summary reloads either way; a failure's message is set once the
    // reload is done, so the cleared error does not hide it.
    val failure = runCatching {
        api.createDeposit(CreateDepositDto(cents, note))
    }.exceptionOrNull()
    showAddDeposit.value = false
    // Runs only after the create call returns, so a saved deposit appears in the reloaded summary.
    reload(scope, loading, error, api, summary).join()
    failure?.let { error.value = it.message ?: "Erro ao salvar" }
}
