package app.tordafen.service

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import app.tordafen.data.api.DetectedTransactionDto
import app.tordafen.data.api.RetrofitClient
import app.tordafen.data.blocklist.Blocklist
import app.tordafen.notif.GamblingTransactionNotifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Reads the notifications that bank apps post. One whose text holds a gambling keyword is taken
 * for a gambling transaction: the user is told, the partner prompt may follow, and the transaction
 * is reported to the vault.
 */
class BankNotificationListener : NotificationListenerService() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        val pkg = sbn?.packageName ?: return
        if (!Blocklist.isBankPackage(pkg)) return
        val extras = sbn.notification?.extras ?: return
        val text = listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_BIG_TEXT)
            .mapNotNull { extras.getCharSequence(it)?.toString() }.distinct().joinToString(" ")
        val keyword = Blocklist.KEYWORDS.firstOrNull { text.contains(it, ignoreCase = true) } ?: return
        // "R$ 1.234,56" gives 123456 cents; a text with no amount gives null.
        val amountCents = AMOUNT.find(text)?.groupValues?.get(1)?.filter { it.isDigit() }?.toIntOrNull()
        val bank = runCatching {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
        }.getOrDefault(pkg)

        GamblingTransactionNotifier.show(this, bank, amountCents, keyword)
        GamblingTransactionNotifier.maybeAlertPartner(this, bank, amountCents)
        scope.launch {
            runCatching {
                RetrofitClient.api(this@BankNotificationListener)
                    .reportDetectedTransaction(DetectedTransactionDto(amountCents, pkg, bank, text, keyword))
            }.onFailure { Log.v(TAG, "report falhou: ${it.message}") }
        }
    }

    companion object {
        private const val TAG = "PactoBankListener"
        private val AMOUNT = Regex("""R\$\s*(\d{1,3}(?:\.\d{3})*,\d{2})""")
    }
}
