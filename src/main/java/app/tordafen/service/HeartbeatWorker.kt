/*
 * Runs Heartbeat.send in the background and turns its result into success or a WorkManager retry.
 * schedule registers a six-hourly run and now queues a one-off forced send. Both wait for a
 * connected network.
 */
package app.tordafen.service

import android.content.Context

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import java.util.concurrent.TimeUnit

class HeartbeatWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
  override suspend fun doWork(): Result {
    // Periodic requests carry no input data, so periodic runs keep the 3h minimum.
    val force = inputData.getBoolean(KEY_FORCE, false)
    return if (Heartbeat.send(applicationContext, force)) Result.success() else Result.retry()
  }

  companion object {
    const val PERIODIC_NAME = "heartbeat"
    const val NOW_NAME = "heartbeat_now"
    private const val KEY_FORCE = "force"

    private fun network() = Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED).build()

    /**
     * Agenda a batida periodica, mantendo o agendamento existente.
     */
    fun schedule(ctx: Context) {
      // KEEP leaves an existing periodic run and its timing untouched, so calling schedule at
      // every start does not postpone the next heartbeat.
      val req = PeriodicWorkRequestBuilder<HeartbeatWorker>(HeartbeatPolicy.PERIOD_HOURS, TimeUnit.HOURS)
        .setConstraints(network())
        .build()
      // Exceptions from WorkManager are dropped here and in now, so callers never see a scheduling
      // failure.
      runCatching {
        WorkManager.getInstance(ctx)
          .enqueueUniquePeriodicWork(PERIODIC_NAME, ExistingPeriodicWorkPolicy.KEEP, req)
      }
    }

    fun now(ctx: Context) {
      val req = OneTimeWorkRequestBuilder<HeartbeatWorker>()
        .setConstraints(network())
        .setInputData(workDataOf(KEY_FORCE to true))
        .build()
      // APPEND_OR_REPLACE puts this forced send after a pending one of the same name, or replaces
      // that chain if it failed or was cancelled. Forced sends therefore run one at a time.
      runCatching {
        WorkManager.getInstance(ctx)
          .enqueueUniqueWork(NOW_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, req)
      }
    }
  }
}
