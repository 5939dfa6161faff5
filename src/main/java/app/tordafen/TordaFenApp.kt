/*
 * Sets up the app process at start-up: it registers four notification channels, reports a root
 * signal and syncs the remote blocklist in the background, and schedules the periodic workers.
 * onCreate runs the synchronous steps first: channels, Blocklist init and cached load. The network
 * and disk jobs then go to appScope, whose SupervisorJob keeps one failed coroutine from
 * cancelling the others. Every schedule uses a unique work name with KEEP, so calling these on
 * each launch leaves an already-enqueued job and its timing untouched.
 */
package app.tordafen

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import app.tordafen.data.blocklist.BigBlocklist
import app.tordafen.data.blocklist.Blocklist
import app.tordafen.data.security.RootDetector
import app.tordafen.service.BlocklistSyncWorker
import app.tordafen.service.DailyMicroLessonWorker
import app.tordafen.service.GeofenceCheckWorker
import app.tordafen.service.HeartbeatWorker
import app.tordafen.service.ProtectionMonitorWorker
import app.tordafen.service.RiskNotificationWorker
import app.tordafen.service.ServiceMonitorWorker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * As the Application subclass, its onCreate runs once per process start, before any activity,
 * service or receiver, so every launch repeats the channel and scheduling calls.
 */
class TordaFenApp : Application() {

    // Scope pra operações one-shot no onCreate que NÃO devem bloquear a UI
    // (root detection, syncRemoteBlocklist) — IO dispatcher, supervisão simples.
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        android.util.Log.i(TAG, "Pacto app inicializado.")

        // The ?. calls skip all channel creation if the service lookup returns null. Re-creating a
        // channel that already exists is allowed, so running this on every start is fine. Android
        // does not raise the importance of an existing channel this way, so changing an importance
        // here does not affect channels already created.
        val mgr = getSystemService(NotificationManager::class.java)
        mgr?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Pacto — proteção ativa",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Notificação persistente do escudo de bloqueio."
            }
        )
        mgr?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_PARTNER,
                "Avisos do Padrinho",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Sugestões pra avisar seu padrinho quando bate fissura."
            }
        )
        mgr?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_GAMBLING_DETECTION,
                "Detecção de apostas",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Alertas quando detectamos transações de aposta nos seus apps bancários."
            }
        )
        mgr?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_MICRO_LESSON,
                "Micro-aulas diárias",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Uma micro-lição por dia sobre recuperação e saúde mental."
            }
        )

        // Detecção de root no boot. Se houver sinal e token, dispara um
        // report best-effort.
        appScope.launch {
            // Everything in this block, including a failed token read or network call, is caught
            // and only logged, so a root report never crashes start-up. No report is sent when the
            // detector returns null or no token is stored.
            runCatching {
                val signal = RootDetector.detect()
                if (signal != null) {
                    val token = app.tordafen.data.auth.AuthStore.get(this@TordaFenApp).tokenBlocking()
                    if (!token.isNullOrBlank()) {
                        // The success log below runs only if reportRoot returns without throwing.
                        app.tordafen.data.api.RetrofitClient.api(this@TordaFenApp)
                            .reportRoot(
                                app.tordafen.data.api.ReportRootDto(signal = signal.name)
                            )
                        android.util.Log.i(TAG, "Root signal reported: ${signal.name}")
                    }
                }
            }.onFailure { android.util.Log.w(TAG, "Root report falhou: ${it.message}") }
        }

        // Init + load cached blocklist
        Blocklist.init(this)
        // This call is synchronous on the main thread and comes before the sync coroutine is
        // launched. The remote merge in syncRemoteBlocklist therefore always starts after the
        // cached load has returned.
        Blocklist.loadCached(this)

        // Big blocklist loaded on IO.
        appScope.launch { BigBlocklist.loadFromDisk(this@TordaFenApp) }

        // Sync remote blocklist
        appScope.launch { syncRemoteBlocklist() }

        scheduleBlocklistSync()
        scheduleServiceMonitor()
        scheduleRiskNotifications()
        scheduleDailyMicroLessons()
        scheduleGeofenceCheck()
        scheduleProtectionMonitor()

        // Agenda heartbeat periódico + execução imediata.
        HeartbeatWorker.schedule(this)
        HeartbeatWorker.now(this)
    }

    /**
     * Fetches the remote blocklist and merges it into Blocklist only when a token is stored. Any
     * failure is caught and logged.
     */
    private suspend fun syncRemoteBlocklist() {
        runCatching {
            // Só sincroniza se houver token persistido (usuário já pareou).
            val token = app.tordafen.data.auth.AuthStore.get(this).tokenBlocking()
            // runCatching is inline, so this return exits syncRemoteBlocklist itself. It skips the
            // fetch, merge, persist and success log without reaching onFailure.
            if (token.isNullOrBlank()) return
            val resp = app.tordafen.data.api.RetrofitClient
                .api(this)
                .remoteBlocklist()
            // Packages arrive as objects and are reduced to their packageName strings before
            // merging. The domains list is passed as it is.
            Blocklist.mergeRemote(
                domains = resp.domains,
                packages = resp.packages.map { it.packageName },
                version = resp.version
            )
            // Persist runs only after the merge succeeds. If the fetch or merge throws, this run
            // writes nothing.
            Blocklist.persist(this)
            android.util.Log.i(
                TAG,
                "Remote blocklist synced: ${resp.totalDomains}d + ${resp.totalPackages}p (v${resp.version})"
            )
        }.onFailure {
            android.util.Log.w(TAG, "Remote blocklist sync falhou: ${it.message}")
        }
    }

    /**
     * Agenda a sync periódica da blocklist a cada 7 dias.
     *
     * Se não há cópia local, dispara também uma execução one-shot imediata
     * (com rede conectada).
     */
    private fun scheduleBlocklistSync() {
        // With KEEP, an installed device keeps the interval it was first scheduled with. A new
        // interval here only takes effect once the "blocklist_sync" work is gone.
        val request = PeriodicWorkRequestBuilder<BlocklistSyncWorker>(7, TimeUnit.DAYS).build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "blocklist_sync",
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
        // No primeiro boot, se não há cache local, força uma sync imediata
        // (não depende do scheduler do Android interpretar "agora").
        if (!BigBlocklist.hasLocalCopy(this)) {
            // The CONNECTED constraint holds the run until a network is available. KEEP on
            // "blocklist_sync_now" stops repeated launches from stacking extra one-shot syncs
            // while one is still pending.
            val now = OneTimeWorkRequestBuilder<BlocklistSyncWorker>()
                .setConstraints(
                    androidx.work.Constraints.Builder()
                        .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                        .build()
                )
                .build()
            WorkManager.getInstance(this).enqueueUniqueWork(
                "blocklist_sync_now",
                ExistingWorkPolicy.KEEP,
                now
            )
        }
        android.util.Log.i(TAG, "BlocklistSyncWorker agendado (7 dias)")
    }

    private fun scheduleServiceMonitor() {
        // Fifteen minutes is WorkManager's minimum periodic interval, so this monitor already runs
        // at the most frequent rate it allows.
        val request = PeriodicWorkRequestBuilder<ServiceMonitorWorker>(15, TimeUnit.MINUTES).build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "service_monitor",
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
        android.util.Log.i(TAG, "ServiceMonitorWorker agendado (15min)")
    }

    private fun scheduleRiskNotifications() {
        // Hourly, under a name that is unique among the jobs scheduled here. Reusing a name would
        // make KEEP silently drop one of the jobs.
        val request = PeriodicWorkRequestBuilder<RiskNotificationWorker>(1, TimeUnit.HOURS).build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "risk_notifications",
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
        android.util.Log.i(TAG, "RiskNotificationWorker agendado (1h)")
    }

    /**
     * The 8-hour delay counts from the first enqueue, not from a clock time. For example, a first
     * launch at 10:00 gives a first run around 18:00 and roughly daily after that. Later launches
     * do not reset this because of KEEP.
     */
    private fun scheduleDailyMicroLessons() {
        // Periodic 24h, primeira execução após 8h.
        val request = PeriodicWorkRequestBuilder<DailyMicroLessonWorker>(24, TimeUnit.HOURS)
            .setInitialDelay(8, TimeUnit.HOURS)
            .build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "daily_micro_lessons",
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
        android.util.Log.i(TAG, "DailyMicroLessonWorker agendado (24h)")
    }

    private fun scheduleGeofenceCheck() {
        // Runs every 30 minutes, twice the WorkManager minimum. Like the other schedules, a
        // changed interval is ignored while the existing unique work is kept.
        val request = PeriodicWorkRequestBuilder<GeofenceCheckWorker>(30, TimeUnit.MINUTES).build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "geofence_check",
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
        android.util.Log.i(TAG, "GeofenceCheckWorker agendado (30min)")
    }

    private fun scheduleProtectionMonitor() {
        // Periódico 15min, sem rede obrigatória.
        val request = PeriodicWorkRequestBuilder<ProtectionMonitorWorker>(15, TimeUnit.MINUTES).build()
        // No constraints are set, so this worker runs on its 15-minute cycle even without a
        // network.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "protection_monitor",
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
        android.util.Log.i(TAG, "ProtectionMonitorWorker agendado (15min)")
    }

    /**
     * These channel IDs are the keys the notification system stores. Renaming one creates a new
     * channel on next start and leaves the old one in the system settings.
     */
    companion object {
        /** Notificação persistente do escudo de bloqueio (canal IMPORTANCE_LOW). */
        const val CHANNEL_ID = "tordafen_shield"

        /** Sugestões do padrinho quando bate fissura (canal IMPORTANCE_HIGH). */
        const val CHANNEL_PARTNER = "partner_alerts"

        /** Detecção de transações de aposta (canal IMPORTANCE_HIGH). */
        const val CHANNEL_GAMBLING_DETECTION = "gambling_detection"

        /** Micro-aulas diárias (canal IMPORTANCE_DEFAULT). */
        const val CHANNEL_MICRO_LESSON = "micro_lessons"

        /** Tag de log central. */
        const val TAG = "Pacto"
    }
}
