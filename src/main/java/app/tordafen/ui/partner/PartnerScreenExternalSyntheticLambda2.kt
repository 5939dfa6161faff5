package app.tordafen.ui.partner

import android.content.Context

import androidx.compose.runtime.MutableState

import app.tordafen.data.api.TordaFenApi

import kotlinx.coroutines.CoroutineScope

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
        return `$r8$lambda$cDRi6Wyd2Zlb0pme17D6K8sv6GY`(
            scope, api, context, state, state1, state2, state3, state4,
            name as String, phone as String, canOverride as Boolean,
        )
    }
}
