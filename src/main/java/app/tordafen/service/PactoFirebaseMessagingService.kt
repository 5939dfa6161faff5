package app.tordafen.service

import android.app.NotificationManager
import android.util.Log
import androidx.core.app.NotificationCompat
import app.tordafen.R
import app.tordafen.TordaFenApp
import app.tordafen.data.api.RetrofitClient
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Recebe push do backend Pacto.
 *
 * Tipos de mensagem:
 *  - "partner_alert"  → canal partner_alerts, prioridade alta
 *  - "inactivity"     → canal genérico (tordafen_shield)
 *  - "milestone"      → canal genérico (tordafen_shield)
 *  - qualquer outro   → canal genérico (tordafen_shield)
 *
 * O token FCM é enviado ao backend junto com o heartbeat.
 */
class PactoFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later tokens.
     * Dispatchers.IO is used because the heartbeat call does network I/O.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.d(TAG, "FCM message from: ${message.from}")

        val title = message.notification?.title
            ?: message.data["title"]
            ?: "Pacto"
        // With no body in either the notification or the data payload, the message is dropped and
        // nothing is shown. The title falls back to "Pacto".
        val body = message.notification?.body
            ?: message.data["body"]
            ?: return

        val type = message.data["type"] ?: "general"
        // Only "partner_alert" goes to the partner_alerts channel. Every other type, including a
        // missing one, uses tordafen_shield.
        val channel = when (type) {
            "partner_alert" -> TordaFenApp.CHANNEL_PARTNER
            "inactivity", "milestone" -> TordaFenApp.CHANNEL_ID
            else -> TordaFenApp.CHANNEL_ID
        }
        val priority = if (type == "partner_alert") NotificationCompat.PRIORITY_HIGH
        else NotificationCompat.PRIORITY_DEFAULT

        val notif = NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(priority)
            .build()

        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // A millisecond timestamp truncated to Int gives each message its own id, so pushes stack
        // instead of replacing each other.
        nm.notify(System.currentTimeMillis().toInt(), notif)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the first 20 characters of the token are logged.
        Log.d(TAG, "FCM token refreshed: ${token.take(20)}...")
        scope.launch {
            try {
                // Without a heartbeat payload the new token is not sent at all.
                val payload = Heartbeat.payload(applicationContext)
                    ?: return@launch
                // Reporta o token junto com o heartbeat
                val api = RetrofitClient.api(applicationContext)
                api.heartbeat(
                    payload.copy(
                        pushToken = token
                    )
                )
                Log.d(TAG, "Push token registered on backend")
            } catch (e: Exception) {
                // Failures are only logged. The token is not retried here.
                Log.w(TAG, "Failed to register push token: ${e.message}")
            }
        }
    }

    companion object {
        private const val TAG = "PactoFCM"
    }
}
