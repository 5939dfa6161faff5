/*
 * Watches foreground windows and blocks listed apps and sites, alerting a backend and a partner
 * notifier, and reports attempts to uninstall the app or revoke its device admin.
 * onServiceConnected subscribes to window state and content changes, and onAccessibilityEvent
 * sends each event through three checks: settings screens, blocked packages, then the URL bar of
 * known browsers. A match in the package or URL check sends the user to the home screen and
 * reports the target. Reports go out in a coroutine on the IO pool, and the partner notifier runs
 * right after on the calling thread. Time fields suppress repeated blocks and settings alerts.
 */
package app.tordafen.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import app.tordafen.data.api.BlockedAttemptDto
import app.tordafen.data.api.RetrofitClient
import app.tordafen.data.auth.AuthStore
import app.tordafen.data.blocklist.BlockCategory
import app.tordafen.data.blocklist.Blocklist
import app.tordafen.notif.PartnerAlertNotifier
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * AccessibilityService — camada de bloqueio independente da VPN.
 *
 * Duas funções:
 *   1. Package blocking: detecta quando um app da blocklist é aberto em foreground
 *   2. URL bar blocking: lê a barra de URL de browsers conhecidos e bloqueia
 *      visitas a sites da blocklist
 *
 * Também avisa o padrinho de tentativas de desinstalar o app ou de revogar
 * o Device Admin através das Settings.
 */
class BlockerAccessibilityService : AccessibilityService() {

    companion object {
        private const val TAG = "PactoA11y"
        /**
         * block() skips a repeat of the same target within this many milliseconds.
         */
        private const val DEDUP_MS = 2_000L
        /**
         * One window shared by the uninstall and device-admin alerts, so either alert mutes both
         * for 3 seconds.
         */
        private const val UNINSTALL_DEDUP_MS = 3_000L

        // Mapa: package → resource-id da barra de URL (só browsers conhecidos)
        // Usados para extrair o domínio visitado e verificar contra a blocklist
        private val URL_BAR_IDS = mapOf(
            "com.android.chrome"                   to "com.android.chrome:id/url_bar",
            "com.chrome.beta"                      to "com.chrome.beta:id/url_bar",
            "com.chrome.dev"                       to "com.chrome.dev:id/url_bar",
            "com.chrome.canary"                    to "com.chrome.canary:id/url_bar",
            "com.brave.browser"                    to "com.brave.browser:id/url_bar",
            "com.microsoft.emmx"                   to "com.microsoft.emmx:id/url_bar",
            "com.opera.browser"                    to "com.opera.browser:id/url_field",
            "com.opera.mini.native"                to "com.opera.mini.native:id/url_field",
            "com.sec.android.app.sbrowser"         to "com.sec.android.app.sbrowser:id/location_bar_edit_text",
            "org.mozilla.firefox"                  to "org.mozilla.firefox:id/mozac_browser_toolbar_url_view",
            "org.mozilla.fenix"                    to "org.mozilla.fenix:id/mozac_browser_toolbar_url_view",
            "com.duckduckgo.mobile.android"        to "com.duckduckgo.mobile.android:id/omnibarTextInput",
            "com.vivaldi.browser"                  to "com.vivaldi.browser:id/url_bar",
            "com.kiwibrowser.browser"              to "com.kiwibrowser.browser:id/url_bar",
            "com.yandex.browser"                   to "com.yandex.browser:id/bro_omnibar_address_title_text",
        )
    }

    /**
     * SupervisorJob keeps one failed report from cancelling the others launched in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Dedup state is read and written only in the event path, never inside the coroutine.
     */
    private var lastBlockedTarget = ""
    private var lastBlockedAt = 0L
    private var lastUninstallBlockAt = 0L

    /**
     * Read blocking on every access, so one event may fetch it twice (package check and host
     * check).
     */
    private val tier: String get() = AuthStore.get(this).tierBlocking()

    private val activeCategories: Set<BlockCategory>
        get() {
            val prefs = getSharedPreferences("tordafen_prefs", MODE_PRIVATE)
            val cats = mutableSetOf<BlockCategory>()
            if (prefs.getBoolean("gambling_block_enabled", true)) cats.add(BlockCategory.GAMBLING)
            if (prefs.getBoolean("adult_block_enabled", false)) cats.add(BlockCategory.ADULT)
            // Gambling defaults on and adult off; with both prefs false the set still falls back
            // to {GAMBLING}, so it is never empty.
            return cats.ifEmpty { setOf(BlockCategory.GAMBLING) }
        }

    override fun onServiceConnected() {
        super.onServiceConnected()
        // FLAG_REPORT_VIEW_IDS is needed for findAccessibilityNodeInfosByViewId to match the URL
        // bar ids. Content-change events let the URL check run again as the bar's text changes in
        // the same window.
        serviceInfo = AccessibilityServiceInfo().apply {
            eventTypes =
                AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED or
                AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
            feedbackType  = AccessibilityServiceInfo.FEEDBACK_GENERIC
            flags         =
                AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS or
                AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS
            notificationTimeout = 100
        }
        Log.i(TAG, "Accessibility conectado.")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        // Events without a package name can't be matched and are dropped.
        val pkg = event.packageName?.toString() ?: return

        // Ignora o próprio app e a UI de sistema.
        if (pkg == "app.tordafen" || pkg.startsWith("com.android.systemui")) return

        // ── Anti-uninstall: detecta abertura de Settings de apps ────────────
        if (isSettingsPackage(pkg)) {
            // No return here, so a settings event still goes on to the package and URL checks.
            checkUninstallAttempt(event)
        }

        // ── Package bloqueado? ─────────────────────────────────────────────
        if (Blocklist.matchesPackage(pkg, tier, activeCategories)) {
            block(pkg, "accessibility:app:$pkg")
            // Returning skips the URL lookup once the whole app has been sent home.
            return
        }

        // ── Browser visitar URL bloqueado? ────────────────────────────────
        val urlBarId = URL_BAR_IDS[pkg] ?: return
        val node = rootInActiveWindow ?: return
        val url  = findUrl(node, urlBarId) ?: return

        if (Blocklist.matchesHost(url, tier, activeCategories)) {
            block(url, "accessibility:browser:$pkg")
        }
    }

    // ── Anti-uninstall: detecção de tentativa de desinstalação ──────────────

    private fun checkUninstallAttempt(event: AccessibilityEvent) {
        val node = rootInActiveWindow ?: return
        try {
            // The device-admin branch below runs only when the screen has an admin heading and
            // also one of Pacto, app.tordafen, Desativar or Deactivate. Example: "Device admin"
            // plus "Desativar" leads to a revoke report. "Pacto" plus "Uninstall" with no admin
            // heading fails this test and goes to the uninstall check.
            if ((!findTextInTree(node, "Administradores do dispositivo") &&
                 !findTextInTree(node, "Device admin") &&
                 !findTextInTree(node, "Device administrators") &&
                 !findTextInTree(node, "Administradores de dispositivo") &&
                 !findTextInTree(node, "Gerenciadores de dispositivo")) ||
                (!findTextInTree(node, "Pacto") &&
                 !findTextInTree(node, "app.tordafen") &&
                 !findTextInTree(node, "Desativar") &&
                 !findTextInTree(node, "Deactivate"))) {
                // Também verificar tela de app info
                if (!findTextInTree(node, "app.tordafen") &&
                    !findTextInTree(node, "Pacto") &&
                    !findTextInTree(node, "pacto")) return

                // Verificar botão "Desinstalar"
                val hasUninstall = findTextInTree(node, "Desinstalar") ||
                                   findTextInTree(node, "Uninstall") ||
                                   findTextInTree(node, "desinstalar")
                // An uninstall report needs both the app's name and an uninstall label on the same
                // screen.
                if (hasUninstall) {
                    val now = System.currentTimeMillis()
                    if (now - lastUninstallBlockAt < UNINSTALL_DEDUP_MS) return
                    lastUninstallBlockAt = now
                    Log.w(TAG, "Tentativa de desinstalar detectada — a avisar o padrinho")
                    // The literal is passed as the target, so the notifier's category falls
                    // through to GAMBLING unless the blocklist matches it.
                    report("uninstall_attempt_settings", "accessibility:settings:uninstall")
                }
                return
            }

            // Lista de device admins com um item que menciona o Pacto
            val now = System.currentTimeMillis()
            // Uses the same timestamp as the uninstall path, so the two alerts share one window.
            if (now - lastUninstallBlockAt < UNINSTALL_DEDUP_MS) return
            lastUninstallBlockAt = now

            Log.w(TAG, "Tentativa de revogar Device Admin via Settings — a avisar o padrinho")
            report("device_admin_revoke_attempt", "accessibility:settings:device_admin")

        } catch (_: Exception) { }
    }

    /** Procura recursivamente por um texto na árvore de acessibilidade. */
    private fun findTextInTree(node: AccessibilityNodeInfo, text: String): Boolean {
        // Null text or description counts as empty, so such nodes match nothing. Matching is a
        // case-insensitive substring test.
        val nodeText = node.text?.toString() ?: ""
        val nodeDesc = node.contentDescription?.toString() ?: ""
        if (nodeText.contains(text, ignoreCase = true) ||
            nodeDesc.contains(text, ignoreCase = true)) return true

        // Depth-first and stops at the first match. Each call walks the whole tree, so one
        // uninstall check may run many full walks.
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            if (findTextInTree(child, text)) return true
        }
        return false
    }

    /**
     * Besides the listed vendor packages, any name containing "settings" counts.
     */
    private fun isSettingsPackage(pkg: String): Boolean {
        return pkg == "com.android.settings" ||
               pkg == "com.samsung.android.settings" ||
               pkg == "com.miui.securitycenter" ||
               pkg == "com.coloros.safecenter" ||
               pkg == "com.oplus.safecenter" ||
               pkg == "com.google.android.packageinstaller" ||
               pkg == "com.android.packageinstaller" ||
               pkg.contains("settings")
    }

    /**
     * Returns the first matching node's text, or null on an exception, on no node or on blank
     * text. The text is passed as it appears to Blocklist.matchesHost.
     */
    private fun findUrl(root: AccessibilityNodeInfo, viewId: String): String? {
        val nodes = runCatching {
            root.findAccessibilityNodeInfosByViewId(viewId)
        }.getOrNull() ?: return null
        if (nodes.isEmpty()) return null
        return nodes.firstOrNull()?.text?.toString()?.takeIf { it.isNotBlank() }
    }

    private fun block(target: String, source: String) {
        val now = System.currentTimeMillis()
        // Only an identical target is suppressed. Example: x is blocked at t=0, skipped at t=1500
        // and blocked again at t=2500. A different target is never suppressed.
        if (target == lastBlockedTarget && now - lastBlockedAt < DEDUP_MS) return
        lastBlockedTarget = target
        lastBlockedAt     = now

        Log.w(TAG, "BLOCK $source → $target")
        // Fecha o app/browser bloqueado e manda para a HOME
        performGlobalAction(GLOBAL_ACTION_HOME)
        // Notifica o backend
        report(target, source)
    }

    /**
     * The API only receives "attempt", the source and a timestamp; target only decides the
     * notifier's category and is passed to the notifier.
     */
    private fun report(target: String, source: String) {
        scope.launch {
            runCatching {
                // Failures, including offline or no login, are only logged at verbose level and
                // never retried here.
                RetrofitClient.api(this@BlockerAccessibilityService)
                    .reportBlockedAttempt(
                        BlockedAttemptDto(
                            "attempt",
                            source,
                            Instant.now().toString(),
                        )
                    )
            }.onFailure { Log.v(TAG, "report falhou (esperado se offline/sem login): ${it.message}") }
        }
        // Notifica o padrinho (independente da API).
        val category = if (Blocklist.matchesHost(target)) BlockCategory.GAMBLING
                       else if (Blocklist.matchesHost(target, categories = setOf(BlockCategory.ADULT))) BlockCategory.ADULT
                       else BlockCategory.GAMBLING
        // Runs after the launch returns, without waiting for the API result.
        PartnerAlertNotifier.maybeNotifyOnBlockedAttempt(this, target, category)
    }

    /**
     * Nothing is held that needs releasing on interrupt.
     */
    override fun onInterrupt() {}
}
