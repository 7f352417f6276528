// Stand-in for androidx.work's worker classes (not served by Maven Central here): what a worker reads and returns.
package androidx.work

import android.content.Context

class WorkerParameters(val inputData: Data)

abstract class ListenableWorker(context: Context, workerParams: WorkerParameters) {

    val applicationContext: Context = context.applicationContext ?: context

    val inputData: Data = workerParams.inputData

    /** The outcome of one run, with the data the worker hands back. */
    sealed class Result(val outputData: Data) {
        /**
         * No retry() here, unlike WorkManager's Result.
         */
        class Success(outputData: Data) : Result(outputData)
        class Failure(outputData: Data) : Result(outputData)

        companion object {
            fun success(): Result = Success(workDataOf())
            fun success(outputData: Data): Result = Success(outputData)
            fun failure(): Result = Failure(workDataOf())
            fun failure(outputData: Data): Result = Failure(outputData)
        }
    }
}

/** WorkManager runs doWork with runBlocking on its executor thread. */
abstract class CoroutineWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    abstract suspend fun doWork(): Result
}
