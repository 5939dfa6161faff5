package app.tordafen.notif

import app.tordafen.data.blocklist.BlockCategory

/**
 * Pure copy builders for the partner-notification flows, free of any
 * Android dependency.
 */
object PartnerAlertCopy {

    /** Marker for a protection-off event. */
    const val MARKER_PROTECTION_OFF = "[PROTECTION_OFF]"

    /** Marker for a blocked attempt in the given category. */
    fun attemptMarker(category: BlockCategory): String = when (category) {
        // This when is exhaustive, so adding a BlockCategory fails to compile until it gets a
        // marker here.
        BlockCategory.GAMBLING -> "[ATTEMPT:apostas]"
        BlockCategory.ADULT -> "[ATTEMPT:adulto]"
    }

    /**
     * Text telling the user which protection layers were turned off.
     * [layersText] is a human list like "o bloqueio de apostas" or
     * "a VPN e o bloqueio de adulto". The ending depends on whether the
     * partner was notified.
     */
    fun protectionOffBody(layersText: String, plural: Boolean, outcome: PartnerOutcome): String {
        // plural picks the verb agreement, as in "a VPN e o bloqueio de adulto foram desativados".
        val head = "$layersText ${if (plural) "foram desativados" else "foi desativado"}. " +
            "Abra o Pacto e reative pra continuar protegido."
        val tail = when (outcome) {
            PartnerOutcome.DELIVERED -> " Seu padrinho foi avisado."
            PartnerOutcome.NOT_DELIVERED -> " Avise seu padrinho."
            // With no partner, the body ends after the reactivation hint.
            PartnerOutcome.NO_PARTNER -> ""
        }
        return head + tail
    }

    /** WhatsApp message telling the partner that protection was turned off. */
    fun protectionOffWhatsApp(partnerFirstName: String): String =
        "Oi $partnerFirstName, a proteção do Pacto foi desligada no meu celular. " +
            "Queria te contar. — enviado pelo Pacto"

    enum class PartnerOutcome { DELIVERED, NOT_DELIVERED, NO_PARTNER }
}
