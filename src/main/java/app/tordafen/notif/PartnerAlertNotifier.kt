/*
 * Alerts the user's partner through WhatsApp when protection is tripped, looking up the first
 * partner whose status is exactly "ACTIVE" from the API. A blocked attempt passes a six-hour rate
 * limit kept as a timestamp in SharedPreferences, then posts a notification and logs a category
 * marker to the server, all on a background scope. Switching protection off is a suspend call with
 * no rate limit that only logs and reports the outcome; protectionOffWhatsAppIntent builds the
 * matching shortcut. A stopped service only posts a notification, under its own ID.
 */
package app.tordafen.notif

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit

import app.tordafen.TordaFenApp
import app.tordafen.data.api.LogPartnerAlertRequestDto
import app.tordafen.data.api.PartnerDto
import app.tordafen.data.api.RetrofitClient
import app.tordafen.data.blocklist.BlockCategory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object PartnerAlertNotifier {

    private const val PREFS = "partner_alerts"
    private const val KEY_LAST_ALERT_AT = "last_alert_at"
    /**
     * The two IDs differ so that a service-down notice does not replace a blocked-attempt notice,
     * because reposting an ID replaces the notification shown under it.
     */
    private const val NOTIF_ID = 9101
    private const val NOTIF_ID_SERVICE_DOWN = 9102
    /**
     * 6 × 60 × 60 × 1,000 = 21,600,000 ms, which is six hours.
     */
    private const val RATE_LIMIT_MS = 6L * 60 * 60 * 1_000

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later calls. The scope
     * is never cancelled, so it lives as long as the process.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun maybeNotifyOnBlockedAttempt(
        ctx: Context,
        target: String,
        category: BlockCategory = BlockCategory.GAMBLING,
    ) {
        val now = System.currentTimeMillis()
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The default of 0 makes the very first call pass the check. For example, a call five
        // hours after the last alert gives 18,000,000 < 21,600,000 and returns early.
        val lastAt = prefs.getLong(KEY_LAST_ALERT_AT, 0L)
        if (now - lastAt < RATE_LIMIT_MS) return

        scope.launch {
            // runCatching turns any network or parsing failure into null. That null, like an empty
            // list, ends the coroutine quietly.
            val active = runCatching { RetrofitClient.api(ctx).partnersList() }
                .getOrNull()?.firstOrNull { it.status == "ACTIVE" } ?: return@launch

            // The timestamp is saved only once an ACTIVE partner is found, so a failed lookup or a
            // missing partner leaves the six-hour window unused and the next blocked attempt tries
            // again. Of attempts whose lookups overlapped, only the first to get here alerts.
            synchronized(this@PartnerAlertNotifier) {
                if (prefs.getLong(KEY_LAST_ALERT_AT, 0L) != lastAt) return@launch
                prefs.edit { putLong(KEY_LAST_ALERT_AT, now) }
            }

            // Mostra o aviso com o atalho pro WhatsApp (mensagem pronta) e
            // depois registra a tentativa no servidor, com o marcador da
            // categoria bloqueada no `target`.
            showNotification(ctx, active, target)

            // The server gets the category marker, not the raw target. Failures of this log call
            // are swallowed, and the notification has already been posted by then.
            runCatching {
                RetrofitClient.api(ctx).partnerAlertLog(
                    LogPartnerAlertRequestDto(
                        partnerId = active.id,
                        target = PartnerAlertCopy.attemptMarker(category),
                        channel = "WHATSAPP",
                    ),
                )
            }
        }
    }

    /**
     * Avisa o padrinho que a proteção foi desligada e informa se o
     * servidor confirmou a entrega. Diferente de
     * [maybeNotifyOnBlockedAttempt], aqui não há rate-limit.
     */
    suspend fun notifyProtectionOff(ctx: Context): Pair<PartnerAlertCopy.PartnerOutcome, PartnerDto?> {
        // This runs on the caller's coroutine context. A failed lookup and a lookup with no active
        // partner both give NO_PARTNER with a null partner.
        val active = runCatching { RetrofitClient.api(ctx).partnersList() }
            .getOrNull()?.firstOrNull { it.status == "ACTIVE" }
            ?: return PartnerAlertCopy.PartnerOutcome.NO_PARTNER to null

        // The server's delivered flag decides the outcome. Any exception is treated as false, so
        // NOT_DELIVERED covers both a refusal and a network failure.
        val delivered = runCatching {
            RetrofitClient.api(ctx).partnerAlertLog(
                LogPartnerAlertRequestDto(
                    partnerId = active.id,
                    target = PartnerAlertCopy.MARKER_PROTECTION_OFF,
                    channel = "WHATSAPP",
                ),
            ).delivered
        }.getOrDefault(false)

        return (if (delivered) {
            PartnerAlertCopy.PartnerOutcome.DELIVERED
        } else {
            PartnerAlertCopy.PartnerOutcome.NOT_DELIVERED
        }) to active
    }

    /**
     * Abre o WhatsApp já com a mensagem de desligamento pronta. Não
     * confirma envio (o atalho só manda o usuário pro app). Mesmo caminho
     * do wa.me usado em [maybeNotifyOnBlockedAttempt].
     */
    fun protectionOffWhatsAppIntent(partner: PartnerDto): Intent {
        val msg = PartnerAlertCopy.protectionOffWhatsApp(firstName(partner.guardianName))
        // wa.me expects the number as digits without a leading plus, so the plus of the E.164 form
        // is dropped.
        val digits = partner.guardianPhoneE164.removePrefix("+")
        // FLAG_ACTIVITY_NEW_TASK is needed because the Context may not be an Activity.
        return Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://wa.me/$digits?text=${Uri.encode(msg)}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    private fun showNotification(ctx: Context, partner: PartnerDto, target: String) {
        // When notifications are disabled, this returns quietly. The rate-limit timestamp has
        // already been saved, so the six-hour window is still used up.
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return

        // This applies the same rule as firstName. For example, " Ana Souza " becomes "Ana".
        val firstName = partner.guardianName.trim().substringBefore(' ').ifBlank { partner.guardianName }

        val message = "Oi $firstName, bloqueei uma tentativa de acessar uma bet agora. Tô precisando conversar. — enviado pelo Pacto"

        val waUri = Uri.parse("https://wa.me/${partner.guardianPhoneE164.removePrefix("+")}?text=${Uri.encode(message)}")
        val waIntent = Intent(Intent.ACTION_VIEW, waUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_IMMUTABLE is required for apps targeting Android 12 and later. Request code 0 keeps
        // this PendingIntent apart from the service-down one, which uses 1.
        val pi = PendingIntent.getActivity(
            ctx, 0, waIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // The body tap and the action button share one PendingIntent, so both open the same
        // WhatsApp link, and setAutoCancel dismisses the notice on tap. From Android 8 on, the
        // channel's importance rather than setPriority decides how prominent the notice is.
        val notification = NotificationCompat.Builder(ctx, TordaFenApp.CHANNEL_PARTNER)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Tentativa bloqueada")
            .setContentText("Avisar ${partner.guardianName} no WhatsApp?")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("Você acabou de tentar abrir um app/site de aposta. Tocar aqui abre o WhatsApp já com a mensagem pronta pra ${partner.guardianName} te ajudar."),
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .addAction(
                NotificationCompat.Action.Builder(0, "Avisar agora", pi).build()
            )
            .build()

        // notify can throw when the notification permission is missing, and runCatching swallows
        // that.
        runCatching { NotificationManagerCompat.from(ctx).notify(NOTIF_ID, notification) }
    }

    /**
     * Unlike a blocked attempt, this has no rate limit, writes no timestamp and sends nothing to
     * the server. Without an active partner it shows nothing.
     */
    fun notifyServiceDown(ctx: Context, serviceName: String) {
        // Busca o padrinho no IO scope e mostra o aviso com atalho pro WhatsApp.
        scope.launch {
            val active = runCatching { RetrofitClient.api(ctx).partnersList() }
                .getOrNull()?.firstOrNull { it.status == "ACTIVE" } ?: return@launch

            val msg = "ALERTA: a proteção $serviceName do Pacto parou no celular. Pode ter sido fechada pelo Android ou pelo usuário. Por favor confira. -- enviado pelo Pacto"

            val waUri = Uri.parse("https://wa.me/${active.guardianPhoneE164.removePrefix("+")}?text=${Uri.encode(msg)}")
            val waIntent = Intent(Intent.ACTION_VIEW, waUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pi = PendingIntent.getActivity(
                ctx, 1, waIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

            val notification = NotificationCompat.Builder(ctx, TordaFenApp.CHANNEL_PARTNER)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("Proteção $serviceName parou!")
                .setContentText("Avisar ${active.guardianName}?")
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText("O serviço $serviceName do Pacto foi encerrado. Tocar aqui abre o WhatsApp pra avisar ${active.guardianName}."),
                )
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .addAction(
                    NotificationCompat.Action.Builder(0, "Avisar padrinho", pi).build()
                )
                .build()

            runCatching { NotificationManagerCompat.from(ctx).notify(NOTIF_ID_SERVICE_DOWN, notification) }
        }
    }

    // Primeira palavra do nome; se ficar em branco, devolve o nome original.
    private fun firstName(name: String): String {
        // For example, "  Maria  Clara" trims to "Maria  Clara" and gives "Maria". An all-blank
        // name trims to "", so the untrimmed original is returned.
        val first = name.trim().substringBefore(' ')
        return first.takeIf { it.isNotBlank() } ?: name
    }
}
