package androidx.work

import android.content.Context

// Stand-in for androidx.work's worker types (WorkManager is an AAR on Google's repository only).
// The WorkManager stand-in builds a worker through its (Context, WorkerParameters) constructor.

/** What a run hands to the worker: its input data and how many runs came before. */
class WorkerParameters(val inputData: Data, val runAttemptCount: Int)

abstract class ListenableWorker(context: Context, params: WorkerParameters) {
    val applicationContext: Context = context.applicationContext
    val inputData: Data = params.inputData
    val runAttemptCount: Int = params.runAttemptCount

    /** A run's outcome; nested here, as in WorkManager, so `Result` in a worker means this. */
    sealed class Result {
        class Success internal constructor() : Result()
        class Retry internal constructor() : Result()
        class Failure internal constructor() : Result()

        companion object {
            @JvmStatic fun success(): Result = Success()
            @JvmStatic fun retry(): Result = Retry()
            @JvmStatic fun failure(): Result = Failure()
        }
    }
}

abstract class CoroutineWorker(context: Context, params: WorkerParameters) :
    ListenableWorker(context, params) {
    abstract suspend fun doWork(): Result
}

/** Key-value input of a work request. */
class Data internal constructor(private val values: Map<String, Any?>) {
    fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        values[key] as? Boolean ?: defaultValue

    companion object {
        @JvmField val EMPTY = Data(emptyMap())
    }
}

fun workDataOf(vararg pairs: Pair<String, Any?>): Data = Data(mapOf(*pairs))
