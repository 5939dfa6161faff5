package app.tordafen.service

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import app.tordafen.data.api.BlockedAttemptDto
import app.tordafen.data.api.TestBackend
import app.tordafen.data.auth.AuthStore
import app.tordafen.data.blocklist.BigBlocklist
import app.tordafen.data.blocklist.Blocklist
import java.time.Instant
import java.time.LocalDateTime
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The workers TordaFenApp schedules, each run as WorkManager runs it. */
@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use takes the shadow of the current NotificationManager.
     */
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    /** Runs the unique work [name] as the OS scheduler would, and returns the last result. */
    private fun run(name: String): Result = WorkManager.getInstance(ctx).runUniqueWork(name).last()

    private fun heartbeat(id: String) {
        // The ANDROID_ID becomes the device's key on the backend, so it is set before the
        // heartbeat runs.
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, id)
        HeartbeatWorker.now(ctx)
        run(HeartbeatWorker.NOW_NAME)
    }

    @Test
    fun heartbeatRegistersTheDeviceAndRetriesOnlyWhereItHelps() {
        val user = signUp(ctx)
        heartbeat("device-1")
        val device = TestBackend.server.devices(user.id)["device-1"]!!
        assertEquals("0.17.1" to TimeZone.getDefault().id, device.appVersion to device.timezone)

        TestBackend.server.failNext["devices/heartbeat"] = 500
        HeartbeatWorker.now(ctx)
        // failNext makes the backend answer the next heartbeat call with that status. A 500 leaves
        // the work queued for a retry.
        assertTrue(run(HeartbeatWorker.NOW_NAME) is Result.Retry)
        // There is no new enqueue here: the retried work is still pending. A 400 then ends it with
        // Success and leaves the queue empty.
        TestBackend.server.failNext["devices/heartbeat"] = 400
        assertTrue(run(HeartbeatWorker.NOW_NAME) is Result.Success)
        assertEquals(emptyList<Any>(), WorkManager.getInstance(ctx).pendingUniqueWork(HeartbeatWorker.NOW_NAME))
    }

    @Test
    fun heartbeatRetryPolicy() {
        // -1, 408, 429 and the 5xx codes retry; the other 4xx codes stop.
        for (code in listOf(-1, 408, 429, 500, 503)) assertEquals(HeartbeatPolicy.Outcome.RETRY, HeartbeatPolicy.outcome(code))
        for (code in listOf(400, 401, 404)) assertEquals(HeartbeatPolicy.Outcome.STOP, HeartbeatPolicy.outcome(code))
        val hour = 3_600_000L
        // The arguments are the last send and now, in milliseconds. 2 h after the last send is too
        // soon and 3 h is due. A now earlier than the last send is also due.
        assertFalse(HeartbeatPolicy.shouldSend(10 * hour, 12 * hour, force = false))
        assertTrue(HeartbeatPolicy.shouldSend(10 * hour, 13 * hour, force = false))
        assertTrue(HeartbeatPolicy.shouldSend(10 * hour, 9 * hour, force = false))
    }

    @Test
    fun blocklistSyncMergesServerDomainsAndOnlyPaidTiersGetTheBigList() {
        val user = signUp(ctx)
        val added = "novacasa${System.nanoTime()}.com"
        // The name is unique per run, so no earlier sync can already hold it. The change is made
        // under the server's lock.
        synchronized(TestBackend.server) { TestBackend.server.domains += added }
        assertFalse(Blocklist.matchesHost(added, "FREE"))
        assertTrue(run("blocklist_sync") is Result.Success)
        assertTrue(Blocklist.matchesHost(added, "FREE"))
        // A FREE account gets no local copy of the big list.
        assertFalse(BigBlocklist.hasLocalCopy(ctx))

        TestBackend.makePaid(user.id)
        // The test expects the sync to read the tier saved on the device, so the tier is saved
        // from the backend's answer before the second run.
        runBlocking { AuthStore.get(ctx).saveTier(api(ctx).subscription().tier) }
        assertTrue(run("blocklist_sync") is Result.Success)
        assertTrue(BigBlocklist.hasLocalCopy(ctx))
        assertTrue(BigBlocklist.matches("roleta12345.net"))
    }

    @Test
    fun microLessonsFollowOneAnother() {
        signUp(ctx)
        run("daily_micro_lessons")
        val first = nm.getNotification(9302)!!.title()
        run("daily_micro_lessons")
        // Two runs in a row must give two different lessons.
        assertNotEquals(first, nm.getNotification(9302)!!.title())
    }

    @Test
    fun geofenceNotifiesInsideASavedZoneOncePerTwoHours() {
        signUp(ctx)
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // One saved zone with a 200 m radius; commit writes it before the worker reads it.
        ctx.getSharedPreferences("danger_zones", Context.MODE_PRIVATE).edit().putInt("zone_count", 1)
            .putString("zone_0_name", "Bar do Zé").putFloat("zone_0_lat", -23.5505f).putFloat("zone_0_lng", -46.6333f)
            .putInt("zone_0_radius", 200).commit()
        val lm = shadowOf(ctx.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        fun at(lat: Double) = lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = -46.6333; accuracy = 5f; time = System.currentTimeMillis()
        })
        at(-23.5605) // about 1.1 km south
        run("geofence_check")
        assertNull(nm.getNotification(9303))
        // 0.0001° of latitude is about 11 m, which is inside the 200 m radius.
        at(-23.5506)
        run("geofence_check")
        assertTrue(nm.getNotification(9303)!!.title()!!.contains("Zona de perigo"))
        ctx.getSystemService(NotificationManager::class.java).cancelAll()
        // The location is still inside the zone but within 2 h of the first notice, so nothing is
        // posted again.
        run("geofence_check")
        assertNull(nm.getNotification(9303))
    }

    @Test
    fun protectionMonitorAlertsOncePerCooldownWhileTheVpnIsOff() {
        signUp(ctx)
        activePartner(ctx)
        val alerts = { runBlocking { api(ctx).partnerAlerts().items.count { it.target == "[PROTECTION_OFF]" } } }
        // No VPN runs in this test, so the first run finds protection off.
        run("protection_monitor")
        assertEquals("Proteção desativada", nm.getNotification(9304)!!.title())
        assertEquals(1, alerts())
        ctx.getSystemService(NotificationManager::class.java).cancelAll()
        run("protection_monitor")
        assertNull(nm.getNotification(9304))
        assertEquals(1, alerts())
        // Backdates the last alert by 2 h and 1 s, just past the cooldown, so the next run alerts
        // again.
        ctx.getSharedPreferences("protection_monitor", Context.MODE_PRIVATE).edit()
            .putLong("last_alert_time", System.currentTimeMillis() - 2 * 3_600_000L - 1000).commit()
        run("protection_monitor")
        assertEquals(2, alerts())
    }

    @Test
    fun serviceMonitorRestartsTheVpnWhileConsentIsHeld() {
        // Without VPN consent the monitor still succeeds but starts nothing.
        assertTrue(run("service_monitor") is Result.Success)
        assertNull(shadowOf(ctx).nextStartedService)
        ShadowVpnService.setPrepareResult(null)
        assertTrue(run("service_monitor") is Result.Success)
        assertEquals(BlockerVpnService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)
    }

    @Test
    fun riskNotificationAtARiskHourOnly() {
        // The windows are whole hours: start clear of an hour's end.
        if (LocalDateTime.now().let { it.minute == 59 && it.second >= 50 }) Thread.sleep(11_000)
        fun attemptAt(at: Instant) = runBlocking { api(ctx).reportBlockedAttempt(BlockedAttemptDto("bet.com", "DNS", at.toString())) }
        signUp(ctx)
        // The device, with its timezone, is registered before risk hours are judged.
        heartbeat("device-risk")
        // An attempt 3 h ago makes that earlier hour risky, not the current one, so nothing is
        // posted.
        attemptAt(Instant.now().minusSeconds(3 * 3600))
        run("risk_notifications")
        assertNull(nm.getNotification(9301))

        attemptAt(Instant.now())
        run("risk_notifications")
        assertEquals("Horário de risco", nm.getNotification(9301)!!.title())
        ctx.getSystemService(NotificationManager::class.java).cancelAll()
        // A second run in the same risk hour posts nothing.
        run("risk_notifications")
        assertNull(nm.getNotification(9301))
    }
}
