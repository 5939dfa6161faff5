/*
 * Adapts invitePartner to an untyped three-argument function, and each call launches a new
 * coroutine in the held scope.
 */
package app.tordafen.ui.partner

import android.content.Context

import androidx.compose.runtime.MutableState

import app.tordafen.data.api.PartnerDto
import app.tordafen.data.api.TordaFenApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class InvitePartnerAction(
    val scope: CoroutineScope,
    val api: TordaFenApi,
    val context: Context,
    val showInvite: MutableState<Boolean>,
    val notice: MutableState<String?>,
    val loading: MutableState<Boolean>,
    val partners: MutableState<List<PartnerDto>>,
    val error: MutableState<String?>,
) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * Expects name and phone as String and the override flag as Boolean; other types throw
     * ClassCastException inside the coroutine. Returns the launched Job.
     */
    override fun invoke(name: Any?, phone: Any?, canOverride: Any?): Any? {
        return scope.launch {
            invitePartner(
                api, name as String, phone as String, canOverride as Boolean, context,
                showInvite, notice, scope,
                loading, partners, error,
            )
        }
    }
}
