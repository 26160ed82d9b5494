/*
 * This is the front door of the tracking library. init builds the shared TrackState; then, off the
 * main thread, it registers the install and schedules an upload. track stores each event with
 * device details in the local database and schedules an upload again. All uploads go through one
 * unique WorkManager chain named track_upload, so a new request is appended and runs after the
 * current one. Events tracked before init are dropped with a warning, and each process gets a
 * fresh session id.
 */
package ru.solredex.track

import android.content.Context
import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import ru.solredex.track.internal.DeviceInfo
import ru.solredex.track.internal.EventEntity
import ru.solredex.track.internal.TrackState
import ru.solredex.track.internal.TrackUploadWorker

/**
 * The library's entry: [init] once with a [TrackConfig], then [track] events. Events are stored
 * first and uploaded by a WorkManager worker.
 */
object TrackKit {
    /**
     * ignoreUnknownKeys lets server answers contain fields that the data classes lack. This one
     * instance encodes and decodes props and request bodies across the library.
     */
    internal val json = Json { ignoreUnknownKeys = true }
    /**
     * Props are stored as a flat JSON object of strings, such as {"screen":"main"}, and Uploader
     * decodes them back with this serializer.
     */
    internal val propsSerializer = MapSerializer(String.serializer(), String.serializer())

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. IO is used because inserts
     * and registration block.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * This is made once when the object loads, so all events of one process that have no explicit
     * session id share it.
     */
    private val sessionId = UUID.randomUUID().toString()
    private lateinit var appContext: Context

    /**
     * A second init reuses the first TrackState and its config, because TrackState.init returns
     * the existing instance. Registration is still tried again on each call.
     */
    fun init(context: Context, config: TrackConfig) {
        appContext = context.applicationContext
        val state = TrackState.init(appContext, config)
        scope.launch {
            // register returns at once when the install is already registered, and it catches its
            // own errors, so the upload is scheduled either way.
            state.authManager.register()
            scheduleUpload()
        }
    }

    /** Queues an event; without a sessionId it joins this process's session. */
    fun track(event: String, props: Map<String, String> = emptyMap(), sessionId: String? = null) {
        // TrackState.get ignores its argument and returns the process-wide instance. The
        // isInitialized check keeps appContext from being read before init sets it.
        val state = if (this::appContext.isInitialized) TrackState.get(appContext) else null
        if (state == null) {
            Log.w("TrackKit", "track($event) before init, dropped")
            return
        }
        // The upload is requested only after this event is stored. Separate track calls run
        // concurrently on the IO pool, so their stored order is not fixed.
        scope.launch {
            queueEvent(event, sessionId ?: this@TrackKit.sessionId, state.config, props, state)
            scheduleUpload()
        }
    }

    /**
     * Stores the event in the local event store. Failures are logged, not thrown.
     */
    internal suspend fun queueEvent(
        name: String,
        effectiveSessionId: String,
        config: TrackConfig,
        props: Map<String, String>,
        state: TrackState
    ) {
        try {
            // ts is whole seconds: dividing millis by 1000 truncates, so 1234567 ms becomes 1234 and
            // events in the same second share a ts.
            val entity = EventEntity(
                eventType = name,
                ts = System.currentTimeMillis() / 1000,
                sessionId = effectiveSessionId,
                appVersion = config.appVersion,
                osVersion = DeviceInfo.osVersion,
                locale = DeviceInfo.locale,
                model = DeviceInfo.deviceModel,
                propsJson = json.encodeToString(propsSerializer, props)
            )
            // Reached only if props encode; an encoding failure skips the insert and is logged below.
            state.eventStore.insert(entity)
            log(config, "Event queued: $name, session=$effectiveSessionId")
        } catch (e: Exception) {
            Log.e("TrackKit", "Failed to queue event: ${e.message}", e)
        }
    }

    /**
     * This logs at debug level, and only when debugLogging is on. Failures go through Log.e
     * regardless of that setting.
     */
    internal fun log(config: TrackConfig, msg: String) {
        if (config.debugLogging) Log.d("TrackKit", msg)
    }

    /**
     * APPEND_OR_REPLACE puts the request after unfinished work of the same name. If the earlier
     * chain failed or was cancelled, it starts a new chain instead.
     */
    private fun scheduleUpload() {
        WorkManager.getInstance(appContext).enqueueUniqueWork(
            "track_upload",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequest.from(TrackUploadWorker::class.java)
        )
    }
}
