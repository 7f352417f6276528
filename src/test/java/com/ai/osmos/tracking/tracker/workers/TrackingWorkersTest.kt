/*
 * Runs each of the four tracking workers directly, by calling doWork, against a port where nothing
 * listens at first. A failed send returns Failure and, unless it is the last attempt, enqueues a
 * retry of the same worker. The test reads those retries from the enqueued list and then starts an
 * AdServerStub on that port to see them deliver. Input missing uclid or cli_ubid fails at once
 * with no retry.
 */
package com.ai.osmos.tracking.tracker.workers

import adserver.AdServerStub
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class TrackingWorkersTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The list the test inspects for the retries the workers schedule.
     */
    private val enqueued = WorkManager.getInstance(context).enqueued
    /**
     * Binds and closes a socket to get a port that is free now and stays unused until the server
     * starts on it later.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val workers = listOf(
        AdClickTrackingWorker::class.java to "/events/ad_click",
        ImpressionTrackingWorker::class.java to "/events/ad_impression",
        VideoActionTrackingWorker::class.java to "/events/video_action",
        VideoProgressTrackingWorker::class.java to "/events/video_progress"
    )

    private fun run(worker: Class<out CoroutineWorker>, vararg input: Pair<String, Any?>): Result = runBlocking {
        // Base input shared by all four workers. Pairs in input come later and override these, so
        // passing null for a key replaces its value.
        val data = workDataOf(
            "uclid" to "c1", "cli_ubid" to "u1", "clientId" to "10088", "eventTrackingHost" to "https://localhost:$port",
            "action_type" to "play", "video_view_sec" to 3f, "video_duration_sec" to 10f, *input
        )
        // Builds the worker by reflection through its (Context, WorkerParameters) constructor.
        worker.getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(context, WorkerParameters(data)).doWork()
    }

    @Test
    fun failedSendRetriesWithBackoffUntilMaxRetriesAndARetryReachesTheServerOnceUp() {
        for ((worker, _) in workers) {
            // An attempt_count of 2 is the last attempt: the send fails and nothing is scheduled,
            // as the next assertion checks.
            assertTrue(run(worker, "attempt_count" to 2) is Result.Failure)
        }
        assertEquals("the last attempt gives up", 0, enqueued.size)
        for ((worker, _) in workers) {
            assertTrue(run(worker) is Result.Failure)
            // A first attempt enqueues one retry of the same class after 2000 ms, with
            // attempt_count 1.
            val retry = enqueued.last()
            assertEquals(worker, retry.workerClass)
            assertEquals(2000L, retry.initialDelayMillis)
            assertEquals(1, retry.inputData.getInt("attempt_count", 0))
        }
        // The port only accepts connections from here on, so the four enqueued retries can now
        // deliver.
        val server = AdServerStub().start(port)
        try {
            val events = server.awaitEvents(4, 10_000)
            // Each worker's retry reaches its own endpoint once; paths are sorted because retries
            // may arrive in any order.
            assertEquals(workers.map { it.second }.sorted(), events.map { it.path }.sorted())
            // The client_id in each body comes from the clientId input.
            events.forEach { assertEquals("10088", JSONObject(it.body).getString("client_id")) }
        } finally {
            server.stop()
        }
    }

    @Test
    fun inputWithoutUclidOrCliUbidFailsWithoutRetry() {
        for ((worker, _) in workers) {
            // Null replaces the base value; a missing id of either kind must fail without
            // enqueueing a retry.
            assertTrue(run(worker, "uclid" to null) is Result.Failure)
            assertTrue(run(worker, "cli_ubid" to null) is Result.Failure)
        }
        assertEquals(0, enqueued.size)
    }
}
