package ru.solredex.track

import android.util.Log
import ru.solredex.track.internal.DeviceInfo
import ru.solredex.track.internal.EventEntity
import ru.solredex.track.internal.TrackState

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
            propsJson = TrackKit.json.encodeToString(TrackKit.propsSerializer, props)
        )
        // Reached only if props encode; an encoding failure skips the insert and is logged below.
        state.eventStore.add(entity)
        TrackKit.log(config, "Event queued: $name, session=$effectiveSessionId")
    } catch (e: Exception) {
        Log.e("TrackKit", "Failed to queue event: ${e.message}", e)
    }
}
