/*
 * Registers a partner through the API and then tries to accept the new invitation at once. Only
 * the invite call decides success. On success the invite dialog closes, WhatsApp opens with an
 * invitation message and the partner list reloads. On failure a notice shows the error.
 */
package app.tordafen.ui.partner

import android.content.Context

import androidx.compose.runtime.MutableState

import app.tordafen.data.api.InvitePartnerDto
import app.tordafen.data.api.PartnerDto
import app.tordafen.data.api.TordaFenApi

import kotlinx.coroutines.CoroutineScope

internal suspend fun invitePartner(
    api: TordaFenApi,
    name: String,
    phone: String,
    canOverride: Boolean,
    ctx: Context,
    showInvite: MutableState<Boolean>,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    partners: MutableState<List<PartnerDto>>,
    error: MutableState<String?>,
) {
    runCatching {
        val partner = api.partnerInvite(InvitePartnerDto(name, phone, canOverride))
        // A failed accept does not fail the invitation itself.
        runCatching { api.partnerAccept(partner.id) }
        partner
    }.onSuccess { partner ->
        showInvite.value = false
        // The phone and the name come from the partner the API returned, not from the values that
        // were entered.
        openWhatsApp(ctx, partner.guardianPhoneE164, invitationMessage(partner.guardianName))
        notice.value = "Padrinho cadastrado. Mensagem enviada via WhatsApp."
        reloadPartners(scope, loading, api, partners, error)
    }.onFailure { e ->
        notice.value = "Falha ao cadastrar: ${e.message}"
    }
}
