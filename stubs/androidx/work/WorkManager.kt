package androidx.work

import android.content.Context
import java.util.WeakHashMap
import kotlinx.coroutines.runBlocking

/**
 * Stand-in for androidx.work's WorkManager (an AAR on Google's repository only). It keeps unique
 * work by name, honouring the policies, and runs nothing by timer: the host's scheduler (the start,
 * or a test standing in for the OS scheduler) asks [runUniqueWork], which builds each pending
 * request's worker through its (Context, WorkerParameters) constructor and runs it.
 */
class WorkManager private constructor(private val context: Context) {
    private class Pending(val request: WorkRequest, var attempts: Int = 0)

    private val unique = LinkedHashMap<String, MutableList<Pending>>()

    fun enqueueUniquePeriodicWork(
        uniqueWorkName: String,
        existingPeriodicWorkPolicy: ExistingPeriodicWorkPolicy,
        request: PeriodicWorkRequest,
    ) = synchronized(unique) {
        when (existingPeriodicWorkPolicy) {
            ExistingPeriodicWorkPolicy.KEEP -> unique.getOrPut(uniqueWorkName) { mutableListOf(Pending(request)) }
        }
        Unit
    }

    fun enqueueUniqueWork(
        uniqueWorkName: String,
        existingWorkPolicy: ExistingWorkPolicy,
        request: OneTimeWorkRequest,
    ) = synchronized(unique) {
        val chain = unique[uniqueWorkName]
        when {
            chain.isNullOrEmpty() || existingWorkPolicy == ExistingWorkPolicy.REPLACE ->
                unique[uniqueWorkName] = mutableListOf(Pending(request))
            existingWorkPolicy == ExistingWorkPolicy.APPEND_OR_REPLACE -> chain += Pending(request)
            else -> Unit // KEEP: unfinished work of that name stays, the new request is dropped
        }
    }

    /** The requests waiting under [uniqueWorkName], in run order (host side). */
    fun pendingUniqueWork(uniqueWorkName: String): List<WorkRequest> =
        synchronized(unique) { unique[uniqueWorkName].orEmpty().map { it.request } }

    /** The names that have work waiting (host side). */
    fun uniqueWorkNames(): Set<String> = synchronized(unique) { unique.filterValues { it.isNotEmpty() }.keys.toSet() }

    /**
     * Runs the work waiting under [uniqueWorkName] once, in order, as the OS scheduler would when
     * its time and constraints come (host side). One-time work that succeeds or fails leaves the
     * queue; retried and periodic work stays. A chain stops at a request that doesn't succeed.
     */
    fun runUniqueWork(uniqueWorkName: String): List<ListenableWorker.Result> {
        val chain = synchronized(unique) { unique[uniqueWorkName]?.toList() }.orEmpty()
        val results = mutableListOf<ListenableWorker.Result>()
        for (pending in chain) {
            val result = run(pending)
            results += result
            if (pending.request is OneTimeWorkRequest && result !is ListenableWorker.Result.Retry) {
                synchronized(unique) { unique[uniqueWorkName]?.remove(pending) }
            }
            if (result !is ListenableWorker.Result.Success) break
        }
        return results
    }

    private fun run(pending: Pending): ListenableWorker.Result {
        val params = WorkerParameters(pending.request.inputData, pending.attempts++)
        val worker = pending.request.workerClass
            .getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(context, params)
        return when (worker) {
            is CoroutineWorker -> runBlocking { worker.doWork() }
            else -> error("${worker.javaClass.name} is not a CoroutineWorker")
        }
    }

    companion object {
        private val instances = WeakHashMap<Context, WorkManager>()

        @JvmStatic
        fun getInstance(context: Context): WorkManager = synchronized(instances) {
            val app = context.applicationContext
            instances.getOrPut(app) { WorkManager(app) }
        }
    }
}
