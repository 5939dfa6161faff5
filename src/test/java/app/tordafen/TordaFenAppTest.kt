/*
 * Checks TordaFenApp as Robolectric creates it. It must create four notification channels, and
 * after onCreate runs a second time, each kept unique work name must still have exactly one
 * pending entry. A run of the one-off heartbeat work must succeed while signed out.
 */
package app.tordafen

import android.app.NotificationManager
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import app.tordafen.service.HeartbeatWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The application as Robolectric creates it: its channels and its scheduled work. */
@RunWith(RobolectricTestRunner::class)
class TordaFenAppTest {
    @Test
    fun createsChannelsAndEnqueuesEachUniqueWorkOnceEvenOnASecondStart() {
        val app = RuntimeEnvironment.getApplication() as TordaFenApp
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }.toSet()
        assertEquals(setOf("tordafen_shield", "partner_alerts", "gambling_detection", "micro_lessons"), channels)

        // A second start must keep the existing unique work, not queue duplicates.
        app.onCreate()
        val wm = WorkManager.getInstance(app)
        val kept = setOf("blocklist_sync", "blocklist_sync_now", "service_monitor", "risk_notifications",
            "daily_micro_lessons", "geofence_check", "protection_monitor", HeartbeatWorker.PERIODIC_NAME)
        // The unique names are the kept ones plus HeartbeatWorker's one-off name.
        assertEquals(kept + HeartbeatWorker.NOW_NAME, wm.uniqueWorkNames())
        for (name in kept) assertEquals(name, 1, wm.pendingUniqueWork(name).size)
        // Signed out, a run has nothing to send and succeeds.
        assertTrue(wm.runUniqueWork(HeartbeatWorker.NOW_NAME).all { it is Result.Success })
    }
}
