/*
 * Tests TrackKit event delivery against a local TrackingServer. The first test goes through the
 * whole path: TrackKit.init and track, WorkManager started as androidx-startup would start it,
 * then a wait until the server has the events and the local store is empty. The other tests queue
 * events directly and call TrackUploadWorker.doWork on a hand-built worker. They check the Result
 * returned, the retry counts and what the server received. TrackState is reset before each test,
 * and stored reads back what is still queued.
 */
package ru.solredex.track

import androidx.startup.InitializationProvider
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.solredex.track.internal.EventEntity
import ru.solredex.track.internal.TrackState
import ru.solredex.track.internal.TrackUploadWorker
import ru.solredex.tiktokdownloader.waitUntil
import stubs.TrackingServer

@RunWith(RobolectricTestRunner::class)
class TrackKitTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TrackingServer()
    /**
     * The "2.1" here is the app_version every uploaded event must carry.
     */
    private val config = TrackConfig(server.baseUrl, "2.1", maxBatchSize = 10)

    /** TrackState lives as long as the process; each test here is a new install. */
    @Before
    fun newInstall() {
        // Clears the static singleton, so the next TrackState.init builds a new state with no
        // device id.
        TrackState::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stopServer() = server.close()

    /**
     * Builds WorkerParameters by hand, so doWork can run without WorkManager scheduling it. The
     * progress and foreground updaters throw, so any call to them fails the test.
     */
    private fun worker(): TrackUploadWorker {
        val executor = Executors.newSingleThreadExecutor()
        return TrackUploadWorker(app, WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> throw UnsupportedOperationException() }, { _, _, _ -> throw UnsupportedOperationException() }
        ))
    }

    /**
     * Reads at most 100 queued events, more than any test here creates.
     */
    private fun stored(state: TrackState) = runBlocking { state.eventStore.getOldest(100) }

    /**
     * Registers the device with the server, so the worker has an app id and secret to sign with.
     * The unregistered test leaves this step out.
     */
    private fun registeredState(): TrackState = TrackState.init(app, config).also { runBlocking { it.authManager.register() } }

    @Test
    fun trackedEventsReachTheServer() {
        // WorkManager is initialised the way the app does it at launch. An earlier test in the
        // same JVM may already have done so.
        if (!WorkManager.isInitialized()) {
            Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        }
        TrackKit.init(app, config)
        TrackKit.track("download", mapOf("quality" to "720p"), sessionId = "s-1")
        TrackKit.track("share", mapOf("to" to "chat"))

        waitUntil { server.events.size == 2 }
        val state = TrackState.get(app)!!
        // Sorting by event name fixes the order: "download" before "share", whatever order they
        // arrived in.
        val (download, share) = server.events.sortedBy { it["event"]!!.jsonPrimitive.content }
        assertEquals("s-1", download["session_id"]!!.jsonPrimitive.content)
        assertEquals("""{"quality":"720p"}""", download["props"].toString())
        assertEquals("""{"to":"chat"}""", share["props"].toString())
        // An event tracked without a sessionId still gets a non-empty session id.
        assertTrue(share["session_id"]!!.jsonPrimitive.content.isNotEmpty())
        for (event in server.events) {
            assertEquals(state.authManager.getDeviceId(), event["device_id"]!!.jsonPrimitive.content)
            assertEquals("2.1", event["app_version"]!!.jsonPrimitive.content)
        }
        // The worker removes uploaded events from the local store.
        waitUntil { stored(state).isEmpty() }
    }

    @Test
    fun serverErrorRaisesRetryCountAndDropsEventsPastMaxRetries() = runBlocking {
        val state = registeredState()
        TrackKit.queueEvent("open", "s", config, emptyMap(), state)
        // "old" starts at retryCount 9. After one failed upload "open" goes from 0 to 1, and "old"
        // passes the limit and is dropped.
        state.eventStore.insert(EventEntity(eventType = "old", ts = 0, sessionId = null, appVersion = null, osVersion = null,
            locale = null, model = null, propsJson = "{}", retryCount = 9))
        server.status = 500
        assertEquals(Result.retry(), worker().doWork())
        assertEquals(listOf("open" to 1), stored(state).map { it.eventType to it.retryCount })
        // Both events went to the server in a single POST, which failed.
        assertEquals(1, server.batches.size)
    }

    @Test
    fun clientErrorDropsTheBatch() = runBlocking {
        val state = registeredState()
        TrackKit.queueEvent("open", "s", config, mapOf("a" to "b"), state)
        server.status = 400
        // A 400 counts as success: the batch is deleted and not retried. The server stores events
        // only when it answers 200.
        assertEquals(Result.success(), worker().doWork())
        assertEquals(emptyList<EventEntity>(), stored(state))
        assertTrue(server.events.isEmpty())
    }

    @Test
    fun unregisteredInstallSendsNothing() = runBlocking {
        val state = TrackState.init(app, config)
        TrackKit.queueEvent("open", "s", config, emptyMap(), state)
        // Without registration the worker posts nothing, yet returns success and keeps the event
        // queued.
        assertEquals(Result.success(), worker().doWork())
        assertTrue(server.batches.isEmpty())
        assertEquals(1, stored(state).size)
    }
}
