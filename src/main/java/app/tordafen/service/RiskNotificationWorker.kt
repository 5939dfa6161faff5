package app.tordafen.service

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.tordafen.TordaFenApp
import app.tordafen.data.api.RetrofitClient
import app.tordafen.data.auth.AuthStore
import app.tordafen.inRiskWindow
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/**
 * Hourly: when the current weekday and hour is one of the user's risk windows, it notifies once
 * for that window that day. Every path returns success; the next hour tries again.
 */
class RiskNotificationWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val token = AuthStore.get(ctx).tokenBlocking()
        if (token.isNullOrBlank()) return Result.success()
        val now = LocalDateTime.now()
        val windows = runCatching { RetrofitClient.api(ctx).riskWindows().windows }.getOrNull()
            ?: return Result.success()
        if (!inRiskWindow(windows, now)) return Result.success()

        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The date and hour name one window on one day, e.g. 2025-03-07T21:00.
        val key = now.truncatedTo(ChronoUnit.HOURS).toString()
        if (prefs.getString(KEY_LAST, null) == key) return Result.success()
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return Result.success()
        prefs.edit { putString(KEY_LAST, key) }

        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let {
            PendingIntent.getActivity(ctx, 40, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val body = "Esse costuma ser um horário difícil pra você. Se a fissura bater, respira e " +
            "use o botão de pânico ou fale com seu padrinho."
        val n = NotificationCompat.Builder(ctx, TordaFenApp.CHANNEL_PARTNER)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("Horário de risco")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .apply { if (open != null) setContentIntent(open) }
            .build()
        runCatching { NotificationManagerCompat.from(ctx).notify(NOTIF_ID, n) }
        return Result.success()
    }

    companion object {
        private const val NOTIF_ID = 9301
        private const val PREFS = "risk_notifications"
        private const val KEY_LAST = "last_window"
    }
}
