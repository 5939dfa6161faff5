/*
 * Reacts to device-admin lifecycle callbacks. Enabling only logs. A disable request reports the
 * attempt to the backend and alerts the partner, both on background coroutines, then returns a
 * warning for the system to show. A completed removal reports again, posts an ongoing local
 * notification that reopens MainActivity, and alerts the partner a second time. Every background
 * job runs on the one scope owned by this receiver instance, and no callback waits for its
 * launches.
 */
package app.tordafen.service

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.tordafen.data.api.BlockedAttemptDto
import app.tordafen.data.api.RetrofitClient
import app.tordafen.notif.PartnerAlertNotifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Device Admin Receiver — aciona anti-uninstall do Pacto.
 *
 * Esta receiver serve para:
 *   - Reportar ao backend a tentativa de desabilitar o admin e a remoção efetiva
 *   - Avisar o padrinho via PartnerAlertNotifier
 *   - Mostrar um alerta ao usuário quando ele tenta desabilitar o admin
 *   - Exibir uma notificação local quando o admin é removido
 */
class TordaFenDeviceAdminReceiver : DeviceAdminReceiver() {

    companion object {
        private const val TAG = "TordaFenAdmin"
        /**
         * Fixed id, so each later notify with it replaces the earlier removal notification instead
         * of stacking a new one.
         */
        private const val NOTIF_ADMIN_REMOVED = 9305
    }

    /**
     * SupervisorJob keeps a failing child from cancelling its siblings, so a failed backend report
     * does not stop the partner alert launched beside it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        Log.i(TAG, "Device admin habilitado. Anti-uninstall ativo.")
    }

    /**
     * The returned text appears in the system's confirmation dialog. Both launches start before
     * the user answers and run whatever the user chooses.
     */
    override fun onDisableRequested(context: Context, intent: Intent): CharSequence {
        Log.w(TAG, "Tentativa de desabilitar device admin detectada.")

        // Reporta tentativa ao backend como evento comportamental
        scope.launch {
            // Any exception from building the client or making the call is caught here and only
            // logged, so the coroutine ends normally.
            runCatching {
                val api = RetrofitClient.api(context)
                // The fields are positional: event kind, detail tag, then the current instant as
                // ISO-8601 UTC text from Instant.toString.
                api.reportBlockedAttempt(
                    BlockedAttemptDto(
                        "device_admin_disable",
                        "device_admin:uninstall_attempt",
                        java.time.Instant.now().toString(),
                    )
                )
            }.onFailure { Log.w(TAG, "Falha ao reportar tentativa de uninstall: ${it.message}") }
        }

        // Alerta ao padrinho
        scope.launch {
            PartnerAlertNotifier.notifyProtectionOff(context)
        }
        return "ATENÇÃO: se você tem padrinho, o Pacto vai tentar avisá-lo de que a proteção foi desativada. Essa tentativa ficará registrada no seu histórico. Respira. O impulso passa em 15 minutos."
    }

    override fun onDisabled(context: Context, intent: Intent) {
        super.onDisabled(context, intent)
        Log.w(TAG, "Device admin desabilitado.")

        scope.launch {
            runCatching {
                val api = RetrofitClient.api(context)
                // Same endpoint as the attempt report, but with distinct kind and detail strings,
                // so a completed removal can be told apart from a request.
                api.reportBlockedAttempt(
                    BlockedAttemptDto(
                        "device_admin_disabled",
                        "device_admin:admin_removed",
                        java.time.Instant.now().toString(),
                    )
                )
            }.onFailure { Log.w(TAG, "Falha ao reportar remoção de admin: ${it.message}") }
        }

        // Notificação local
        scope.launch {
            runCatching {
                // NEW_TASK is needed because the context here is not an Activity. CLEAR_TOP reuses
                // an existing MainActivity and clears the activities above it.
                val openIntent = android.content.Intent(context, app.tordafen.MainActivity::class.java).apply {
                    flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                // Request code 0 with UPDATE_CURRENT makes each call refresh the same
                // PendingIntent rather than create another one.
                val openPi = android.app.PendingIntent.getActivity(
                    context,
                    0,
                    openIntent,
                    android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT,
                )
                // Ongoing with auto-cancel off, the notification cannot be swiped away and stays
                // after being tapped.
                val n = androidx.core.app.NotificationCompat.Builder(
                    context,
                    app.tordafen.TordaFenApp.CHANNEL_PARTNER
                )
                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setContentTitle("Proteção desativada")
                    .setContentText("O anti-desinstalação foi removido. Abra o Pacto pra reativar.")
                    .setStyle(
                        androidx.core.app.NotificationCompat.BigTextStyle()
                            .bigText(
                                "A proteção anti-desinstalação foi desativada. " +
                                    "Você pode desinstalar o Pacto agora. Avise seu padrinho. " +
                                    "Respira. Abra o Pacto e reative a proteção."
                            )
                    )
                    .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setContentIntent(openPi)
                    .build()
                // This runCatching has no onFailure, so any exception from building or posting the
                // notification is discarded without a log line.
                androidx.core.app.NotificationManagerCompat.from(context).notify(NOTIF_ADMIN_REMOVED, n)
            }
        }

        // Alerta remoto ao padrinho
        scope.launch {
            // Same alert that onDisableRequested sends, so one request followed by a removal
            // reaches the partner twice.
            PartnerAlertNotifier.notifyProtectionOff(context)
        }
    }

}
