package app.tordafen

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.provider.Settings
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.Toast
import androidx.work.WorkManager
import app.tordafen.service.BlockerAccessibilityService
import app.tordafen.service.BlockerVpnService
import app.tordafen.service.TordaFenDeviceAdminReceiver
import app.tordafen.service.dnsQuery
import app.tordafen.service.u16
import dns.DnsStandIn
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.net.DatagramPacket
import java.util.Collections
import java.util.IdentityHashMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import tunnel.TunnelStandIn

/**
 * The README's start: the backend stand-in, MainActivity on Robolectric, and a person's taps and
 * typing read from standard input. After each step the screen is written as a PNG (under
 * `-Dstart.out`, default target/start) and its texts listed, with what [Phone] shows beside it.
 * Its name matches none of surefire's test patterns, so `mvn test` leaves it out; `-Dtest=StartApp`
 * selects it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val out = PrintStream(FileOutputStream(FileDescriptor.out), true)
        val dir = File(System.getProperty("start.out", "target/start"))
        val app = AppDriver.launch(signedIn = false).settle(1000)
        val phone = Phone(app)
        var step = 0
        out.println("Commands: tap <text> [#n] | type <label or placeholder> = <text> | up | back | allow | deny | " +
            "dns <name> | open <package> | work | wait | quit")
        while (true) {
            phone.runStartedServices()
            val png = app.png(File(dir, "step-%02d.png".format(step++)))
            out.println("── screen $png")
            app.listing().forEach { out.println("   $it") }
            phone.report().forEach { out.println("── $it") }
            out.print("> ")
            val line = readlnOrNull()?.trim() ?: return
            runCatching {
                // A touch on the app while a permission dialog is open dismisses the dialog first.
                fun touch() = phone.touchOutside()?.let(out::println)
                when {
                    line == "quit" -> return
                    line == "back" -> if (!phone.dismissDialogs()) phone.back()
                    line == "up" -> { touch(); app.up() }
                    line == "wait" -> app.settle(2000)
                    line == "allow" || line == "deny" -> phone.answer(line == "allow")
                    line == "work" -> phone.work().forEach { out.println(it) }
                    line.startsWith("dns ") -> out.println(phone.dns(line.substring(4).trim()))
                    line.startsWith("open ") -> out.println(phone.open(line.substring(5).trim()))
                    line.startsWith("tap ") -> Regex("""tap (.+?)(?: #(\d+))?""").matchEntire(line)!!.destructured
                        .let { (text, nth) -> touch(); phone.tap(text, nth.toIntOrNull() ?: 1) }
                    line.startsWith("type ") && "=" in line ->
                        line.substring(5).split("=", limit = 2).let { (f, t) -> touch(); app.type(f.trim(), t.trim()) }
                    else -> out.println("? $line")
                }
                app.settle()
            }.onFailure { out.println("! ${it.message}") }
        }
    }
}

/**
 * The phone's part around the app, which Robolectric only records: framework dialogs, toasts,
 * notifications and other apps' screens are listed; permission dialogs, the VPN consent screen,
 * accessibility settings and the device admin screen wait for `allow` or `deny`; services the app
 * starts are run, and so is its scheduled work on `work`. `dns` and `open` play another app, through
 * the VPN's tunnel and to the accessibility service.
 */
private class Phone(private val app: AppDriver) {
    private val context = RuntimeEnvironment.getApplication()
    private val system = shadowOf(context)
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    /** Something the system asks the person, answered by [answer]. */
    private class Pending(val what: String, val permission: ShadowActivity.PermissionsRequest? = null, val answer: (allow: Boolean) -> Unit)

    private val pending = mutableListOf<Pending>()
    private var lastPermissionRequest: ShadowActivity.PermissionsRequest? = null
    private val started = mutableListOf<String>()
    private var toastsSeen = 0
    private val notificationsSeen = Collections.newSetFromMap(IdentityHashMap<Notification, Boolean>())
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    private val servicesStarted = mutableListOf<String>()
    private var accessibility: BlockerAccessibilityService? = null
    private var dnsAddresses = 0
    private var dnsPort = 41000

    private fun dialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    private fun buttons(d: AlertDialog) =
        listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
            .mapNotNull { d.getButton(it)?.takeIf { b -> b.visibility == View.VISIBLE && b.text.isNotEmpty() } }

    /** A dialog's button while one is open (it covers the app), else the app's text. */
    fun tap(text: String, nth: Int) {
        val d = dialog() ?: return run { app.tap(text, nth) }
        (buttons(d).firstOrNull { it.text.toString() == text } ?: error("the dialog has no button \"$text\"")).performClick()
    }

    @Suppress("DEPRECATION")
    fun back() {
        dialog()?.onBackPressed() ?: app.back()
    }

    /** Runs each service the app started since the last call, as the system does, and ends those that stopped themselves. */
    fun runStartedServices() {
        generateSequence { system.nextStartedService }.filter { it.component?.packageName == context.packageName }.forEach { intent ->
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<out Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
            servicesStarted += name.substringAfterLast('.')
        }
        services.entries.removeAll { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
        if (servicesStarted.isNotEmpty()) app.settle(200)
    }

    /** What the phone shows beside the app since the last step, and what waits for an answer. */
    fun report(): List<String> {
        collectRequests()
        val lines = mutableListOf<String>()
        dialog()?.let { d ->
            val s = shadowOf(d)
            lines += "dialog \"${s.title}\": ${s.message}"
            lines += "   buttons: ${buttons(d).joinToString(" | ") { it.text }}"
        }
        system.shownToasts.drop(toastsSeen).forEach { lines += "toast \"${text(it)}\"" }
        toastsSeen = system.shownToasts.size
        notifications.allNotifications.filter { notificationsSeen.add(it) }.forEach {
            lines += "notification \"${it.extras.getCharSequence(Notification.EXTRA_TITLE)}\": ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
        }
        started.forEach { lines += "started: $it" }
        started.clear()
        servicesStarted.forEach { lines += "service started: $it" }
        servicesStarted.clear()
        pending.forEach { lines += "pending: ${it.what} (allow | deny)" }
        return lines
    }

    /** A toast's text, which Robolectric's shadow keeps to itself but for the latest toast. */
    private fun text(toast: Toast): Any? = ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }.get(shadowOf(toast))

    /** Moves what the app asked of the system since the last step into [pending] and [started]. */
    private fun collectRequests() {
        val activity = app.activity
        val shadow = shadowOf(activity)
        shadow.lastRequestedPermission?.takeIf { it !== lastPermissionRequest }?.let { request ->
            lastPermissionRequest = request
            val what = "permission ${request.requestedPermissions.joinToString()}"
            pending.removeAll { it.what == what }
            pending += Pending(what, request) { allow ->
                if (allow) system.grantPermissions(*request.requestedPermissions) else system.denyPermissions(*request.requestedPermissions)
                permissionResult(request)
            }
        }
        // startActivity is startActivityForResult with no request code (-1): those are only started.
        val forResult = generateSequence { shadow.nextStartedActivityForResult }.filter { it.requestCode >= 0 }.toList()
        // A permission request starts the system's permission screen for a result: it is the request above.
        forResult.filter { it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.forEach { r ->
            val consent = VpnService.prepare(context)?.filterEquals(r.intent) == true
            pending += Pending(if (consent) "VPN consent screen" else "screen for result ${describe(r.intent)}") { allow ->
                if (allow && consent) ShadowVpnService.setPrepareResult(null) // the system remembers the consent
                shadow.callOnActivityResult(r.requestCode, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            }
        }
        generateSequence { system.nextStartedActivity }.filter { i -> forResult.none { it.intent.filterEquals(i) } }.forEach { intent ->
            started += describe(intent)
            when (intent.action) {
                Settings.ACTION_ACCESSIBILITY_SETTINGS -> pending += Pending("accessibility settings") { if (it) connectAccessibility() }
                DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN -> pending += Pending("device admin screen") { if (it) activateAdmin() }
            }
        }
    }

    /** Hands the permissions' state to the app the way the system's permission screen returns it. */
    private fun permissionResult(request: ShadowActivity.PermissionsRequest) {
        val names = request.requestedPermissions
        val results = IntArray(names.size) { context.checkSelfPermission(names[it]) }
        shadowOf(app.activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
    }

    /**
     * A touch on the app while a permission dialog is open lands outside the dialog, which dismisses
     * it unanswered: the app gets the permissions' state as it stands.
     */
    fun touchOutside(): String? = if (dismissDialogs()) "the permission dialog was dismissed" else null

    /** Dismisses the open permission dialogs unanswered, as back does; false when none is open. */
    fun dismissDialogs(): Boolean {
        collectRequests()
        val dialogs = pending.filter { it.permission != null }.ifEmpty { return false }
        pending -= dialogs.toSet()
        dialogs.forEach { permissionResult(it.permission!!) }
        return true
    }

    private fun describe(i: Intent): String = listOfNotNull(i.action, i.dataString, i.component?.flattenToShortString(),
        i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { "(${describe(it)})" }).joinToString(" ")

    /**
     * Answers the latest pending request. Meanwhile the app is in the background, as under the
     * system's dialog (paused) or screen (stopped), long enough for it to see that.
     */
    fun answer(allow: Boolean) {
        collectRequests()
        val request = pending.removeLastOrNull() ?: error("nothing is pending")
        val screen = request.permission == null
        app.controller.pause().also { if (screen) it.stop() }
        app.settle(200)
        request.answer(allow)
        app.controller.also { if (screen) it.restart() }.resume()
    }

    /** As a person switching it on in accessibility settings: enabled, then bound and connected. */
    private fun connectAccessibility() {
        val component = ComponentName(context, BlockerAccessibilityService::class.java).flattenToString()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, component)
        Settings.Secure.putInt(context.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        accessibility = Robolectric.buildService(BlockerAccessibilityService::class.java).create().get().also {
            AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
        }
    }

    private fun activateAdmin() {
        val admin = ComponentName(context, TordaFenDeviceAdminReceiver::class.java)
        shadowOf(context.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
        TordaFenDeviceAdminReceiver().onReceive(context, Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin))
    }

    /** Puts [name] in the DNS stand-in's table, then asks for it through the VPN's tunnel as another app would. */
    fun dns(name: String): String {
        val tunnel = TunnelStandIn.hostEnd?.takeIf { BlockerVpnService.isRunning() } ?: return "the VPN isn't running"
        DnsStandIn.shared.table.putIfAbsent(name.lowercase(), "198.51.100.${++dnsAddresses}")
        val port = dnsPort++
        val socket = tunnel.socket().apply { soTimeout = 8000 }
        dnsQuery(name, port).let { socket.send(DatagramPacket(it, it.size)) }
        while (true) {
            val p = DatagramPacket(ByteArray(1500), 1500)
            socket.receive(p)
            val reply = p.data.copyOf(p.length)
            if (u16(reply, 22) != port) continue // an earlier query's
            return when {
                reply[31].toInt() and 0x0F == 3 -> "$name: blocked"
                u16(reply, 34) == 0 -> "$name: no address"
                else -> "$name: " + reply.takeLast(4).joinToString(".") { (it.toInt() and 0xFF).toString() }
            }
        }
    }

    /** Brings [pkg] to the front: the connected accessibility service gets its window event. */
    fun open(pkg: String): String {
        val service = accessibility ?: return "no accessibility service is connected"
        val before = shadowOf(service).globalActionsPerformed.size
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
        val home = AccessibilityService.GLOBAL_ACTION_HOME in shadowOf(service).globalActionsPerformed.drop(before)
        return if (home) "$pkg: sent Home" else "$pkg: stays open"
    }

    /** Runs each pending unique work once, as the scheduler does when it is due. */
    fun work(): List<String> = WorkManager.getInstance(context).let { wm ->
        wm.uniqueWorkNames().map { name -> "$name: " + wm.runUniqueWork(name).joinToString { it.javaClass.simpleName } }
    }
}
