/*
 * Builds and posts two alerts when a bank notification matches a gambling keyword: a user-facing
 * notification from show, and a partner prompt from maybeAlertPartner that opens a prefilled
 * WhatsApp chat. The two methods are independent and share only the amount formatting.
 * maybeAlertPartner reads a timestamp from SharedPreferences on the calling thread, then continues
 * on a background coroutine scope that fetches partners over the network, stores the new timestamp
 * and posts the notification. Every notify and network call is wrapped in runCatching, so failures
 * end silently.
 */
package app.tordafen.notif

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import app.tordafen.MainActivity
import app.tordafen.TordaFenApp
import app.tordafen.data.api.LogPartnerAlertRequestDto
import app.tordafen.data.api.RetrofitClient
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Gambling-Transaction Notifier.
 *
 * Fires when a gambling keyword is matched in a bank notification.
 * Two-layer alert:
 *
 *  1. User-facing notification ("Transação de aposta detectada")
 *     delivered if notifications are enabled.
 *
 *  2. Partner-facing: if the user has an active partner, posts a
 *     notification that opens a prefilled wa.me link to text that partner.
 *
 * [maybeAlertPartner] is suppressed if a partner alert was sent < 2 h ago.
 */
object GamblingTransactionNotifier {

    /**
     * Fixed ID, so a new user alert replaces the previous one; the partner prompt uses 9202, so
     * the two never overwrite each other.
     */
    private const val NOTIF_ID = 9201
    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms, two hours.
     */
    private const val RATE_LIMIT_MS = 2 * 60 * 60 * 1_000L
    private const val PREFS = "gambling_detection"
    private const val KEY_LAST_PARTNER_ALERT = "last_partner_alert_at"

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Show a local notification to the user alerting them to the possible
     * gambling transaction detected via notification listener.
     *
     * No-op if notifications are disabled for the app.
     */
    fun show(ctx: Context, bankName: String, amountCents: Int?, matchedKeyword: String) {
        val nmc = NotificationManagerCompat.from(ctx)
        if (!nmc.areNotificationsEnabled()) return

        // Null, zero or negative amounts give no amount text; 12345 cents becomes 123.45 before
        // pt-BR currency formatting.
        val amountText = amountCents
            ?.takeIf { it > 0 }
            ?.let { cents ->
                val fmt = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))
                fmt.format(cents / 100.0)
            }

        // With an amount this reads like "R$ 123,45 via X ("kw")"; without one it starts at "via".
        val bodyMain = buildString {
            if (amountText != null) append("$amountText ")
            append("via $bankName")
            append(" (\"$matchedKeyword\")")
        }

        val tapIntent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 2 differs from the partner intent's 3, so the two PendingIntents are not
        // merged; FLAG_UPDATE_CURRENT refreshes an existing one with the same code.
        val pi = PendingIntent.getActivity(
            ctx, 2, tapIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val n = NotificationCompat.Builder(ctx, TordaFenApp.CHANNEL_GAMBLING_DETECTION)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("Transação de aposta detectada")
            .setContentText(bodyMain)
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "Detectamos uma possível transação de aposta no seu $bankName. " +
                "Se você apostou, abra o app e use o botão de pânico pra pedir ajuda. " +
                "Se foi engano, ignore este alerta.",
            ))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        // Any exception from notify is discarded.
        runCatching { nmc.notify(NOTIF_ID, n) }
    }

    /**
     * Suppresses re-alerts within RATE_LIMIT_MS so repeated transfers
     * don't spam the partner.
     */
    fun maybeAlertPartner(ctx: Context, bankName: String, amountCents: Int?) {
        val now = System.currentTimeMillis()
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key gives 0, so the first call always passes the check.
        val last = sp.getLong(KEY_LAST_PARTNER_ALERT, 0L)
        // Example: an alert stored one hour ago gives 3,600,000 < 7,200,000 and returns.
        if (now - last < RATE_LIMIT_MS) return

        scope.launch {
            // A failed request or null result ends the coroutine without touching the stored
            // timestamp.
            val partners = runCatching { RetrofitClient.api(ctx).partnersList() }.getOrNull() ?: return@launch
            val active = partners.firstOrNull { it.status == "ACTIVE" } ?: return@launch

            // Written only once an ACTIVE partner exists, so calls with no partner or a network
            // failure do not start the two-hour window.
            sp.edit { putLong(KEY_LAST_PARTNER_ALERT, now) }

            val amountText = amountCents
                ?.takeIf { it > 0 }
                ?.let { cents ->
                    NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(cents / 100.0)
                }

            val guardianMsg = buildString {
                append("ALERTA: detectamos uma possível transação de aposta")
                if (amountText != null) append(" de $amountText")
                append(" no $bankName. Por favor entre em contato pra verificar.")
                append(" -- enviado pelo Pacto")
            }

            // The wa.me path takes the number without its leading plus.
            val phone = active.guardianPhoneE164.removePrefix("+")
            // Percent-encodes spaces and accented characters so the message survives as a query
            // value.
            val encoded = Uri.encode(guardianMsg)
            val link = Uri.parse("https://wa.me/$phone?text=$encoded")
            val intent = Intent(Intent.ACTION_VIEW, link).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val pi = PendingIntent.getActivity(
                ctx, 3, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

            // Tapping the body or the action opens the same link; nothing is sent until the user
            // confirms in WhatsApp.
            val notif = NotificationCompat.Builder(ctx, TordaFenApp.CHANNEL_PARTNER)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("Transação de aposta detectada")
                .setContentText("Avisar ${active.guardianName.firstName()} no WhatsApp?")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .addAction(
                    NotificationCompat.Action.Builder(0, "Avisar agora", pi).build(),
                )
                .build()
            runCatching {
                NotificationManagerCompat.from(ctx).notify(9202, notif)
            }

            // Best-effort audit log — failure doesn't affect user notification.
            runCatching {
                // The log call runs whether or not notify succeeded; its failure is swallowed.
                RetrofitClient.api(ctx).partnerAlertLog(
                    LogPartnerAlertRequestDto(
                        active.id,
                        "gambling_detected:$bankName",
                        "WHATSAPP",
                    ),
                )
            }
        }
    }

    /**
     * Takes the text before the first space, so "A B" gives "A"; a blank result falls back to the
     * untrimmed original.
     */
    private fun String.firstName(): String =
        trim().substringBefore(' ').ifBlank { this }
}
