// Stand-in for androidx.work's request classes (not served by Maven Central here): what a caller asks WorkManager to run.
package androidx.work

import java.util.concurrent.TimeUnit

/**
 * Only two values here; WorkManager's NetworkType also has UNMETERED, NOT_ROAMING and METERED.
 */
enum class NetworkType { NOT_REQUIRED, CONNECTED }

/** Kept on the request; the stand-in's WorkManager does not wait for them. */
class Constraints private constructor(val requiredNetworkType: NetworkType) {
    class Builder {
        private var networkType = NetworkType.NOT_REQUIRED

        fun setRequiredNetworkType(networkType: NetworkType): Builder {
            this.networkType = networkType
            return this
        }

        fun build(): Constraints = Constraints(networkType)
    }
}

class OneTimeWorkRequest private constructor(
    val workerClass: Class<out ListenableWorker>,
    val inputData: Data,
    val initialDelayMillis: Long,
    val constraints: Constraints,
    val tags: Set<String>
) {
    class Builder(private val workerClass: Class<out ListenableWorker>) {
        private var inputData = workDataOf()
        private var initialDelayMillis = 0L
        private var constraints = Constraints.Builder().build()
        /**
         * Starts empty in this stub; WorkManager's request builder starts with the worker class
         * name as a tag.
         */
        private val tags = LinkedHashSet<String>()

        fun setInputData(inputData: Data): Builder {
            this.inputData = inputData
            return this
        }

        fun setInitialDelay(duration: Long, timeUnit: TimeUnit): Builder {
            initialDelayMillis = timeUnit.toMillis(duration)
            return this
        }

        fun setConstraints(constraints: Constraints): Builder {
            this.constraints = constraints
            return this
        }

        fun addTag(tag: String): Builder {
            tags.add(tag)
            return this
        }

        fun build(): OneTimeWorkRequest =
            OneTimeWorkRequest(workerClass, inputData, initialDelayMillis, constraints, tags.toSet())
    }
}
