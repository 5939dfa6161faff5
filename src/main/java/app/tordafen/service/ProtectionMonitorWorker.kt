/*
 * Checks on each run whether the game-blocking VPN/DNS service is running for a logged-in user. If
 * it is running, it clears the saved alert time and removes any shown alert. If it is off, the
 * saved "last_alert_time" in SharedPreferences limits alerts to one per cooldown. It then asks
 * PartnerAlertNotifier to warn the partner and posts a local high-priority notification. The
 * notification text depends on whether the partner alert was delivered.
 */
package app.tordafen.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.tordafen.MainActivity
import app.tordafen.TordaFenApp
import app.tordafen.data.api.PartnerDto
import app.tordafen.data.auth.AuthStore
import app.tordafen.notif.PartnerAlertCopy
import app.tordafen.notif.PartnerAlertNotifier

class ProtectionMonitorWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // Só monitora quem já está logado
        val token = AuthStore.get(applicationContext).tokenBlocking() ?: return Result.success()
        // A blank stored token is treated the same as no token, so the worker does nothing.
        if (token.isBlank()) return Result.success()

        val ctx = applicationContext

        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()

        // A unica camada verificada e o bloqueio de jogos (VPN/DNS).
        val dnsOn = BlockerVpnService.isRunning()

        val disabledLayers = mutableListOf<String>()
        // Only one layer is checked, so the list holds at most one entry and plural is false in
        // the notification.
        if (!dnsOn) disabledLayers += "VPN/DNS"

        if (disabledLayers.isEmpty()) {
            // Reset timestamp if everything is ON
            prefs.edit().remove("last_alert_time").apply()
            // Cancelling here removes an ongoing alert left from an earlier run once protection is
            // back.
            cancelNotification(ctx)
            return Result.success()
        }

        // Anti-spam: 2 horas de intervalo entre tentativas
        val lastAlert = prefs.getLong("last_alert_time", 0L)
        // On the first alert lastAlert is 0, so now minus 0 far exceeds 7,200,000 ms and the alert
        // goes out. If the last alert was an hour ago, 3,600,000 is below 7,200,000 and the run is
        // skipped.
        if (now - lastAlert < ALERT_COOLDOWN_MS) {
            Log.d(TAG, "Protecao desativada mas dentro do cooldown de alerta.")
            return Result.success()
        }

        // The timestamp is saved before notifying, so a failed partner call or blocked
        // notifications still start the cooldown.
        prefs.edit().putLong("last_alert_time", now).apply()
        Log.w(TAG, "Protecao comprometida: ${disabledLayers.joinToString(", ")}")
        // Any exception from the notifier becomes NOT_DELIVERED with a null partner, so the
        // WhatsApp action is not offered in that case.
        val (partnerOutcome, snapshot) = runCatching { PartnerAlertNotifier.notifyProtectionOff(ctx) }
            .getOrElse { Pair(PartnerAlertCopy.PartnerOutcome.NOT_DELIVERED, null) }
        showNotification(ctx, disabledLayers, partnerOutcome, snapshot)

        return Result.success()
    }

    private fun showNotification(
        ctx: Context,
        layers: List<String>,
        outcome: PartnerAlertCopy.PartnerOutcome,
        partner: PartnerDto?,
    ) {
        val granted = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        if (!granted) return

        val layerList = layers.joinToString(" e ")
        val plural = layers.size > 1

        val openIntent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request codes 0 here and 1 for the WhatsApp intent keep the two PendingIntents separate.
        // FLAG_UPDATE_CURRENT refreshes an existing one with the new intent.
        val pendingOpen = PendingIntent.getActivity(
            ctx, 0, openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(ctx, TordaFenApp.CHANNEL_PARTNER)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("Proteção desativada")
            .setContentText("$layerList: reative agora pra manter o bloqueio.")
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    PartnerAlertCopy.protectionOffBody(
                        layerList, plural, outcome,
                    )
                )
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setOngoing(true)
            .setContentIntent(pendingOpen)

        // The manual WhatsApp fallback appears only when the partner was not reached but a partner
        // snapshot is available.
        if (outcome == PartnerAlertCopy.PartnerOutcome.NOT_DELIVERED && partner != null) {
            val waIntent = PartnerAlertNotifier.protectionOffWhatsAppIntent(partner)
            val pendingWa = PendingIntent.getActivity(
                ctx, 1, waIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val action = NotificationCompat.Action.Builder(0, "Avisar padrinho", pendingWa).build()
            builder.addAction(action)
        }

        // The fixed NOTIF_ID makes each new alert replace the previous one and lets
        // cancelNotification remove it.
        NotificationManagerCompat.from(ctx).notify(NOTIF_ID, builder.build())
    }

    private fun cancelNotification(ctx: Context) {
        NotificationManagerCompat.from(ctx).cancel(NOTIF_ID)
    }

    companion object {
        private const val TAG = "PactoProtectionMonitor"
        private const val NOTIF_ID = 9304
        private val ALERT_COOLDOWN_MS = 2 * 3600 * 1000L // 2 hours
        private const val PREFS_NAME = "protection_monitor"
    }
}
