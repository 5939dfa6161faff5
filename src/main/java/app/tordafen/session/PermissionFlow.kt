package app.tordafen.session

/**
 * Post-login permission orchestration: what to do once the notification prompt has returned.
 */
object PermissionFlow {
    enum class Action { REQUEST_VPN, EXPLAIN_NOTIFICATIONS, NOTHING }

    /** Nothing unless VPN was requested; then ask for VPN consent if notifications were granted,
     *  otherwise explain why notifications are needed. */
    fun afterNotificationResult(granted: Boolean, vpnRequested: Boolean): Action = when {
        // The VPN check comes first, so a denied prompt explains nothing unless VPN was requested.
        !vpnRequested -> Action.NOTHING
        granted -> Action.REQUEST_VPN
        else -> Action.EXPLAIN_NOTIFICATIONS
    }
}
