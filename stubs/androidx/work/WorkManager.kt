// Stand-in for androidx.work.WorkManager (not served by Maven Central here): runs enqueued workers for real.
package androidx.work

import android.content.Context
import android.util.Log
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Builds each request's worker through its (Context, WorkerParameters) constructor and runs it
 * after the request's initial delay on a background thread. Constraints are not waited for.
 */
class WorkManager private constructor(private val context: Context) {

    /** Every request given to enqueue, in order. */
    val enqueued: MutableList<OneTimeWorkRequest> = CopyOnWriteArrayList()

    fun enqueue(request: OneTimeWorkRequest) {
        enqueued.add(request)
        executor.schedule({ run(request) }, request.initialDelayMillis, TimeUnit.MILLISECONDS)
    }

    private fun run(request: OneTimeWorkRequest) {
        try {
            val worker = request.workerClass
                .getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters(request.inputData))
            // Workers of other types are built but never run; WorkManager runs them through
            // startWork.
            if (worker is CoroutineWorker) {
                runBlocking { worker.doWork() }
            }
        } catch (e: Throwable) {
            Log.w("WorkManager", "Worker ${request.workerClass.name} failed", e)
        }
    }

    companion object {
        private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "WorkManager").apply { isDaemon = true }
        }
        private val instances = HashMap<Context, WorkManager>()

        /** One instance per application, so a worker still running for an earlier one leaves the current one alone. */
        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext ?: context
            return instances.getOrPut(app) { WorkManager(app) }
        }
    }
}
