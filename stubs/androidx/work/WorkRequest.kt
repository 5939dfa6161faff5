/*
 * Requests are plain value holders filled by fluent builders, with fewer enum values and builder
 * options than WorkManager offers.
 */
package androidx.work

import java.util.concurrent.TimeUnit

// Stand-in for androidx.work's requests, constraints and policies: the members the app calls.

enum class NetworkType { NOT_REQUIRED, CONNECTED }

class Constraints private constructor(val requiredNetworkType: NetworkType) {
    class Builder {
        private var network = NetworkType.NOT_REQUIRED
        fun setRequiredNetworkType(networkType: NetworkType) = apply { network = networkType }
        fun build() = Constraints(network)
    }

    companion object {
        @JvmField val NONE = Constraints(NetworkType.NOT_REQUIRED)
    }
}

abstract class WorkRequest internal constructor(
    val workerClass: Class<out ListenableWorker>,
    val constraints: Constraints,
    val inputData: Data,
    val initialDelayMillis: Long,
)

/**
 * Initial delay is always 0 here, whereas WorkManager's OneTimeWorkRequest.Builder can set one
 * with setInitialDelay.
 */
class OneTimeWorkRequest private constructor(
    workerClass: Class<out ListenableWorker>, constraints: Constraints, inputData: Data,
) : WorkRequest(workerClass, constraints, inputData, 0) {
    class Builder(private val workerClass: Class<out ListenableWorker>) {
        private var constraints = Constraints.NONE
        private var inputData = Data.EMPTY
        fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }
        fun setInputData(inputData: Data) = apply { this.inputData = inputData }
        fun build() = OneTimeWorkRequest(workerClass, constraints, inputData)
    }
}

class PeriodicWorkRequest private constructor(
    workerClass: Class<out ListenableWorker>, constraints: Constraints, initialDelayMillis: Long,
    val repeatIntervalMillis: Long,
) : WorkRequest(workerClass, constraints, Data.EMPTY, initialDelayMillis) {
    class Builder(
        private val workerClass: Class<out ListenableWorker>,
        repeatInterval: Long,
        repeatIntervalUnit: TimeUnit,
    ) {
        // WorkManager clamps periodic work to its 15-minute minimum.
        private val interval = maxOf(repeatIntervalUnit.toMillis(repeatInterval), TimeUnit.MINUTES.toMillis(15))
        private var constraints = Constraints.NONE
        private var delay = 0L
        fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }
        fun setInitialDelay(duration: Long, timeUnit: TimeUnit) = apply { delay = timeUnit.toMillis(duration) }
        fun build() = PeriodicWorkRequest(workerClass, constraints, delay, interval)
    }
}

inline fun <reified W : ListenableWorker> OneTimeWorkRequestBuilder() =
    OneTimeWorkRequest.Builder(W::class.java)

inline fun <reified W : ListenableWorker> PeriodicWorkRequestBuilder(repeatInterval: Long, repeatIntervalTimeUnit: TimeUnit) =
    PeriodicWorkRequest.Builder(W::class.java, repeatInterval, repeatIntervalTimeUnit)

/**
 * WorkManager's ExistingWorkPolicy also has APPEND.
 */
enum class ExistingWorkPolicy { REPLACE, KEEP, APPEND_OR_REPLACE }

enum class ExistingPeriodicWorkPolicy { KEEP }
