/*
 * Backs the post-auth side effects with Android background work: the heartbeat is handed to
 * HeartbeatWorker, while the blocklist sync is built here as a one-time request and queued under a
 * fixed unique name.
 */
package app.tordafen.session

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.tordafen.service.BlocklistSyncWorker
import app.tordafen.service.HeartbeatWorker

/**
 * The concrete [PostAuthScheduler]. The blocklist sync is enqueued as unique work that replaces
 * any pending one; enqueue failures are swallowed.
 */
class WorkManagerPostAuthScheduler(ctx: Context) : PostAuthScheduler {
    /**
     * Holds the application context rather than the one passed in, so keeping this scheduler does
     * not keep a shorter-lived context such as an Activity alive.
     */
    private val app = ctx.applicationContext

    override fun heartbeatNow() {
        HeartbeatWorker.now(app)
    }

    override fun syncBlocklistNow() {
        // The sync runs only once a network connection is available.
        val req = OneTimeWorkRequest.Builder(BlocklistSyncWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        runCatching {
            WorkManager.getInstance(app)
                .enqueueUniqueWork(SYNC_AFTER_LOGIN, ExistingWorkPolicy.REPLACE, req)
        }
    }

    companion object {
        const val SYNC_AFTER_LOGIN = "blocklist_sync_after_login"
    }
}
