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
import ru.solredex.track.internal.TrackState
import ru.solredex.track.internal.TrackUploadWorker

/**
 * The library's entry: [init] once with a [TrackConfig], then [track] events. Events are stored
 * first and uploaded by a WorkManager worker.
 */
object TrackKit {
    internal val json = Json { ignoreUnknownKeys = true }
    internal val propsSerializer = MapSerializer(String.serializer(), String.serializer())

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val sessionId = UUID.randomUUID().toString()
    private lateinit var appContext: Context

    fun init(context: Context, config: TrackConfig) {
        appContext = context.applicationContext
        val state = TrackState.init(appContext, config)
        scope.launch {
            state.authManager.register()
            scheduleUpload()
        }
    }

    /** Queues an event; without a sessionId it joins this process's session. */
    fun track(event: String, props: Map<String, String> = emptyMap(), sessionId: String? = null) {
        val state = if (this::appContext.isInitialized) TrackState.get(appContext) else null
        if (state == null) {
            Log.w("TrackKit", "track($event) before init, dropped")
            return
        }
        scope.launch {
            queueEvent(event, sessionId ?: this@TrackKit.sessionId, state.config, props, state)
            scheduleUpload()
        }
    }

    internal fun log(config: TrackConfig, msg: String) {
        if (config.debugLogging) Log.d("TrackKit", msg)
    }

    private fun scheduleUpload() {
        WorkManager.getInstance(appContext).enqueueUniqueWork(
            "track_upload",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequest.from(TrackUploadWorker::class.java)
        )
    }
}
