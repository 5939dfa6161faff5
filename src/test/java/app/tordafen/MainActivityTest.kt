package app.tordafen

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import androidx.lifecycle.ViewModelProvider
import app.tordafen.data.api.RetrofitClient
import app.tordafen.data.api.TestBackend
import app.tordafen.data.auth.AuthStore
import app.tordafen.service.BlockerVpnService
import app.tordafen.service.DeviceCompat
import app.tordafen.service.TordaFenDeviceAdminReceiver
import app.tordafen.session.FreeChoiceStore
import app.tordafen.update.AppUpdateChecker
import backend.BackendStandIn
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVpnService
import sun.misc.Unsafe

/** MainActivity's own jobs and RootViewModel's routes, on the host with the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    /** The session store outlives a test (a singleton); leave no account, tier or paid state behind. */
    @After
    fun signOut() {
        // Ends the driven app before the store is cleared, so the next test starts with no
        // session.
        AppDriver.end()
        runBlocking { AuthStore.get(ctx).clear() }
    }

    /**
     * The provider is keyed to the activity's ViewModelStore, so this returns the same
     * RootViewModel the activity uses, not a new one.
     */
    private fun AppDriver.vm() = ViewModelProvider.create(activity)[RootViewModel::class]

    /**
     * waitUntil keeps polling while the block returns null; takeIf turns false into null, so it
     * waits until the route matches.
     */
    private fun AppDriver.routeBecomes(route: Route) = waitUntil("route $route") { (vm().route.value == route).takeIf { it } }

    @Test
    fun asksForTheNotificationPermissionOnceOnResume() {
        val app = AppDriver.launch()
        // The launch itself made the request; the same object after pause and resume shows that no
        // second request was made.
        val asked = shadowOf(app.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), asked.requestedPermissions)
        app.controller.pause().resume()
        assertSame(asked, shadowOf(app.activity).lastRequestedPermission)
    }

    @Test
    fun vpnConsentThenStartsTheServiceAndAsksForTheBatteryExclusionOnAggressiveOems() {
        val app = AppDriver.launch()
        val activity = app.activity as MainActivity
        shadowOf(ctx).grantPermissions(POST_NOTIFICATIONS)
        // Drains the activities the launch started, so later checks see only what
        // requestVpnPermission starts.
        startedActions()
        setManufacturer("xiaomi")
        try {
            val consent = Intent("android.net.vpn.SETUP")
            ShadowVpnService.setPrepareResult(consent)
            activity.requestVpnPermission()
            // With consent needed on this maker, the consent screen and the battery-optimisation
            // request both start, and no service starts yet.
            assertEquals(setOf(consent.action, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS), startedActions().toSet())
            assertNull(shadowOf(ctx).nextStartedService)
            // Returning RESULT_OK for the consent intent is what makes the activity start
            // BlockerVpnService.
            shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null)
            assertEquals(BlockerVpnService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)

            // Consent already held: the service starts at once.
            ShadowVpnService.setPrepareResult(null)
            // On this maker and with consent already held, only the service starts and no activity
            // is opened.
            setManufacturer("google")
            activity.requestVpnPermission()
            assertEquals(BlockerVpnService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)
            assertEquals(emptyList<String>(), startedActions())
        } finally {
            // DeviceCompat keeps the maker statically across tests, so the real value is put back
            // even when an assertion fails.
            setManufacturer(android.os.Build.MANUFACTURER.lowercase())
        }
    }

    /**
     * Each nextStartedActivity call removes one entry, and the sequence ends at the first null, so
     * a call empties the queue and returns the actions in order.
     */
    private fun startedActions() = generateSequence { shadowOf(ctx).nextStartedActivity?.action }.toList()

    /** DeviceCompat reads the maker once per class load; the test points it at another. */
    private fun setManufacturer(name: String) {
        // Reflection's Field.set refuses to write a static final field, so the value is written
        // through Unsafe.
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        // Loads and initialises DeviceCompat first, so its static initialiser cannot overwrite the
        // value written below.
        DeviceCompat.getOem()
        val field = DeviceCompat::class.java.getDeclaredField("manufacturer")
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), name)
    }

    @Test
    fun opensTheAccessibilityAndDeviceAdminScreens() {
        val activity = AppDriver.launch().activity as MainActivity
        // Discards the activities the launch started.
        startedActions()
        activity.openAccessibilitySettings()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        activity.requestDeviceAdmin()
        val admin = shadowOf(activity).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.action)
        // The admin request must name the app's own receiver, or the system screen has nothing to
        // enable.
        assertEquals(
            ComponentName(activity, TordaFenDeviceAdminReceiver::class.java),
            admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName::class.java)
        )
    }

    @Test
    fun showsTheUpdateDialogOnlyWhenTheLatestVersionIsAbove42() {
        // lastCheck is a static AtomicLong; it is set to 0 before each launch so that each launch
        // runs its own update check.
        val lastCheck = AppUpdateChecker::class.java.getDeclaredField("lastCheck").apply { isAccessible = true }
        for (latest in listOf(42, 43)) {
            System.setProperty(BackendStandIn.LATEST_VERSION_CODE_PROPERTY, "$latest")
            (lastCheck.get(null) as AtomicLong).set(0)
            val app = AppDriver.launch()
            if (latest == 42) {
                // No event marks that nothing happened, so the test waits a fixed two seconds and
                // then checks that no dialog exists.
                app.settle(2000)
                assertNull(ShadowAlertDialog.getLatestAlertDialog())
            } else {
                val dialog = app.waitUntil("update dialog") { ShadowAlertDialog.getLatestAlertDialog() }
                assertEquals("Atualização disponível", shadowOf(dialog).title)
            }
        }
        System.clearProperty(BackendStandIn.LATEST_VERSION_CODE_PROPERTY)
    }

    @Test
    fun routesBlankTokenToAuthUnpaidToPaywallAndAFreeChoiceToHome() {
        AppDriver.launch(signedIn = false).routeBecomes(Route.Auth)
        AppDriver.launch(choseFree = false).routeBecomes(Route.Paywall)

        val free = AppDriver.launch()
        free.routeBecomes(Route.Home)
        free.waitFor("Tô em fissura")
        // Deciding again with the free choice still stored keeps the route on Home.
        free.vm().decide()
        free.settle()
        assertEquals(Route.Home, free.vm().route.value)

        // A logout done elsewhere reaches Auth on the next resume. It runs off the main thread,
        // which an edit of the app's still queued on the store needs.
        val logout = thread { runBlocking { AuthStore.get(ctx).clear() } }
        // The logout must have finished before the resume, or the route check could run against a
        // session that still exists.
        free.waitUntil("logout") { (!logout.isAlive).takeIf { it } }
        // Pausing and resuming makes the activity check the session again.
        free.controller.pause().resume()
        free.routeBecomes(Route.Auth)
    }

    @Test
    fun aPaidAccountGoesHomeSavesItsTierAndForgetsTheFreeChoice() {
        val app = AppDriver.launch()
        app.routeBecomes(Route.Home)
        // Marks the signed-in account as paid, using the id that /me returns, before the route is
        // decided again.
        TestBackend.makePaid(runBlocking { RetrofitClient.api(ctx).me() }.id)
        app.vm().decide()
        app.waitUntil("tier") { app.vm().tier.value.takeIf { it == "PREMIUM" } }
        app.waitUntil("free choice forgotten") { (!FreeChoiceStore(ctx).hasChosenFree(app.email)).takeIf { it } }
        assertEquals(Route.Home, app.vm().route.value)
    }

    @Test
    fun registeringGoesToPaywallFreeToHomeWhoseTabsOpenAndLogoutReturnsToAuth() {
        val app = AppDriver.launch(signedIn = false)
        app.tap("Criar conta")
        // The nanoTime suffix keeps each run's e-mail unique, because registering an existing
        // address fails.
        app.type("Nome completo", "Ana").type("E-mail", "ana${System.nanoTime()}@test.example").type("Senha", AppDriver.PASSWORD)
        // The second match is needed because the text appears twice once the registration form is
        // open.
        app.tap("Criar conta", nth = 2).waitFor("Continuar grátis")
        app.tap("Continuar grátis").waitFor("Tô em fissura")
        app.tap("Trilha").waitFor("Trilha de aprendizado")
        app.back().waitFor("Tô em fissura")
        app.tap("Comunidade").waitFor("Compartilhe com a comunidade")
        // up leaves the community screen before the menu path to logout.
        app.up().tap("Mais").tap("Configurações").tap("Sair da conta")
        app.routeBecomes(Route.Auth)
        app.waitFor("Entra na sua conta.")
    }
}
