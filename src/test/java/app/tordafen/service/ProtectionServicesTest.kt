package app.tordafen.service

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.admin.DeviceAdminReceiver
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import androidx.work.WorkManager
import app.tordafen.R
import app.tordafen.data.api.TestBackend
import app.tordafen.widget.StreakWidgetProvider
import com.google.firebase.messaging.FirebaseMessagingService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The protection services, receivers and widget, each called the way the system calls it. */
@RunWith(RobolectricTestRunner::class)
class ProtectionServicesTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Both helpers read the signed-in account's data from the backend, so they see only what this
     * test's fresh account reported.
     */
    private fun attempts() = runBlocking { api(ctx).cleanStats().blockedAttempts }
    private fun alertTargets() = runBlocking { api(ctx).partnerAlerts().items.mapNotNull { it.target } }

    /**
     * Pairs a window-change event for pkg with a node carrying all texts joined by spaces. The
     * service reads screen text from the active window root, so tests that need text install the
     * node with setRootInActiveWindow.
     */
    private fun windowOf(pkg: String, vararg texts: String) = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        .apply { packageName = pkg } to AccessibilityNodeInfo.obtain().apply { text = texts.joinToString(" ") }

    @Test
    fun accessibilityBlocksAppsSendsHomeReportsAndPromptsThePartner() {
        signUp(ctx)
        activePartner(ctx)
        val a11y = Robolectric.buildService(BlockerAccessibilityService::class.java).create().get()
        // Only the package name is given here and no root is set, so the block rests on the
        // package alone.
        a11y.onAccessibilityEvent(windowOf("com.bet365").first)
        assertEquals(listOf(GLOBAL_ACTION_HOME), shadowOf(a11y).globalActionsPerformed)
        waitFor { attempts() == 1 }
        waitFor { posted(ctx, 9101) != null }
        waitFor { alertTargets() == listOf("[ATTEMPT:apostas]") }

        // A package not on the lists leaves the number of global actions at one.
        a11y.onAccessibilityEvent(windowOf("com.nu.production").first)
        assertEquals(1, shadowOf(a11y).globalActionsPerformed.size)

        // The settings app's uninstall screen is reported; the partner prompt waits out its 6 h.
        val (event, root) = windowOf("com.android.settings", "Pacto", "Desinstalar")
        shadowOf(a11y).setRootInActiveWindow(root)
        a11y.onAccessibilityEvent(event)
        waitFor { attempts() == 2 }
        // A second service instance. The single alert asserted at the end shows the test expects
        // the 6 h prompt limit to hold across instances.
        val admin = Robolectric.buildService(BlockerAccessibilityService::class.java).create().get()
        val (adminEvent, adminRoot) = windowOf("com.android.settings", "Administradores do dispositivo", "Pacto", "Desativar")
        shadowOf(admin).setRootInActiveWindow(adminRoot)
        admin.onAccessibilityEvent(adminEvent)
        waitFor { attempts() == 3 }
        assertEquals(1, alertTargets().size)
    }

    @Test
    fun bankNotificationWithABettingKeywordIsFlaggedAndCounted() {
        signUp(ctx)
        activePartner(ctx)
        val listener = Robolectric.buildService(BankNotificationListener::class.java).create().get()
        // Builds a posted notification from pkg with a fixed title and the given text; only the
        // package and the text change between calls.
        fun post(pkg: String, text: String) = listener.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null,
            Process.myUid(), 0, Notification.Builder(ctx, "x").setContentTitle("Pix enviado").setContentText(text).build(),
            Process.myUserHandle(), null, System.currentTimeMillis()))

        // The keyword sent from a messaging app, and a bank text without the keyword, both pass
        // with nothing posted.
        post("com.whatsapp", "Te mandei R$ 50,00 pra casa de aposta")
        post("com.itau", "Pix de R$ 1.250,00 para Ana")
        assertNull(posted(ctx, 9201))
        post("com.itau", "Pix de R$ 1.250,00 para CASA DE APOSTA XYZ")
        assertEquals("Transação de aposta detectada", posted(ctx, 9201)!!.title())
        // R$ 1.250,00 uses a dot for thousands and a comma before the cents, so it is counted as
        // 125000 cents.
        waitFor { runBlocking { api(ctx).vaultSummary() }.let { it.detectedTransactionsCount == 1 && it.detectedTransactionsTotalCents == 125000 } }
        waitFor { alertTargets() == listOf("gambling_detected:com.itau") }
        // A second one inside 2 h is counted, and the partner isn't prompted again.
        post("com.itau", "Compra aprovada: aposta pix R$ 20,00")
        waitFor { runBlocking { api(ctx).vaultSummary() }.detectedTransactionsCount == 2 }
        assertEquals(1, alertTargets().size)
    }

    @Test
    fun pushMessageShowsAndANewTokenGoesWithTheHeartbeat() {
        val user = signUp(ctx)
        // The backend keys devices by this ID, so it is set before the new token arrives.
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "device-push")
        // The gcm.notification extras carry an FCM notification message inside the intent. The
        // type partner_alert is expected to choose the partner_alerts channel.
        Robolectric.buildService(PactoFirebaseMessagingService::class.java,
            Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("from", "backend")
                .putExtra("gcm.notification.title", "Seu padrinho").putExtra("gcm.notification.body", "Bruno mandou força")
                .putExtra("type", "partner_alert")).create().startCommand(0, 1)
        val shown = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Seu padrinho", shown.title())
        assertEquals("partner_alerts", shown.channelId)

        Robolectric.buildService(PactoFirebaseMessagingService::class.java,
            Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "tok-123")).create().startCommand(0, 2)
        // The token goes out with the heartbeat, which runs off the main thread, so the test waits
        // for the backend to show it.
        waitFor { TestBackend.server.devices(user.id)["device-push"]?.pushToken == "tok-123" }
    }

    @Test
    fun widgetShowsTheStreakTheServerComputed() {
        signUp(ctx)
        val awm = AppWidgetManager.getInstance(ctx)
        // The shadow creates a widget bound to the provider. Its id is then passed in the update
        // broadcast, as the system would pass it.
        val id = shadowOf(awm).createWidget(StreakWidgetProvider::class.java, R.layout.widget_streak)
        StreakWidgetProvider().onReceive(ctx, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        fun text(v: Int) = shadowOf(awm).getViewFor(id).findViewById<TextView>(v).text.toString()
        waitFor { text(R.id.widget_streak_label) == "DIAS LIMPOS" }
        // The count shown must equal the streak the server computed.
        assertEquals(runBlocking { api(ctx).cleanStats().currentStreakDays }.toString(), text(R.id.widget_streak_count))
    }

    @Test
    fun bootRestartsTheVpnOnlyWithConsentAndSendsAHeartbeat() {
        // Counts pending work under the heartbeat's unique name. The count is taken before the
        // broadcast as a base, since work may already be queued.
        val heartbeats = { WorkManager.getInstance(ctx).pendingUniqueWork(HeartbeatWorker.NOW_NAME).size }
        val before = heartbeats()
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // By default prepare returns a consent intent, which means no consent yet, so the boot
        // receiver must not start the VPN.
        assertNull(shadowOf(ctx).nextStartedService)
        assertEquals(before + 1, heartbeats())

        // A null prepare result means consent is held, so the next boot starts BlockerVpnService.
        ShadowVpnService.setPrepareResult(null)
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BlockerVpnService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)
    }

    @Test
    fun deviceAdminDisableIsWarnedReportedAndNotified() {
        signUp(ctx)
        activePartner(ctx)
        val admin = ComponentName(ctx, TordaFenDeviceAdminReceiver::class.java)
        var warning: CharSequence? = null
        // Sent as an ordered broadcast with a final receiver, so the warning the admin receiver
        // puts into the result extras can be read back.
        ctx.sendOrderedBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED).setComponent(admin), null,
            object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    warning = getResultExtras(true).getCharSequence(DeviceAdminReceiver.EXTRA_DISABLE_WARNING)
                }
            }, null, Activity.RESULT_OK, null, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(warning!!.startsWith("ATENÇÃO"))
        ctx.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin))
        waitFor { posted(ctx, 9305) != null }
        // The test expects the disable request and the disable to leave two attempts and two
        // PROTECTION_OFF alerts between them.
        waitFor { attempts() == 2 }
        waitFor { alertTargets() == listOf("[PROTECTION_OFF]", "[PROTECTION_OFF]") }
    }
}
