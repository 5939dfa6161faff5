package app.tordafen.ui.partner

import android.content.Context

import androidx.compose.runtime.MutableState

import app.tordafen.data.api.PartnerDto
import app.tordafen.data.api.TordaFenApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class `PartnerScreenKt$$ExternalSyntheticLambda2`(
    val scope: CoroutineScope,
    val api: TordaFenApi,
    val context: Context,
    val state: MutableState<*>,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * Casts throw ClassCastException unless callers pass two Strings and then a Boolean; the
     * stored scope, API, context and states are forwarded unchanged.
     */
    override fun invoke(name: Any?, phone: Any?, canOverride: Any?): Any? {
        @Suppress("UNCHECKED_CAST")
        return scope.launch {
            invitePartner(
                api, name as String, phone as String, canOverride as Boolean, context,
                state as MutableState<Boolean>, state1 as MutableState<String?>, scope,
                state2 as MutableState<Boolean>, state3 as MutableState<List<PartnerDto>>, state4 as MutableState<String?>,
            )
        }
    }
}
