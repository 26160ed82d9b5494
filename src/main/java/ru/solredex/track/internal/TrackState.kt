/*
 * Keeps one TrackState for the whole process. init builds it, with the Room database and
 * AuthManager, on the first call only; later calls return that same instance and ignore their
 * config. get only reads the instance.
 */
package ru.solredex.track.internal

import android.content.Context
import androidx.room.Room
import kotlinx.coroutines.sync.Mutex
import ru.solredex.track.TrackConfig

/** What TrackKit.init sets up once per process: the config, the event store and the auth manager. */
internal class TrackState private constructor(
    val config: TrackConfig,
    val eventStore: EventDao,
    val authManager: AuthManager
) {
    val uploadMutex = Mutex()

    fun isRegistered(): Boolean = authManager.isRegistered()

    companion object {
        @Volatile
        private var instance: TrackState? = null

        /** Null until TrackKit.init has run in this process. */
        fun get(context: Context): TrackState? = instance

        // @Synchronized together with the volatile field means the first init builds exactly one
        // database, and get on other threads sees the finished instance.
        @Synchronized
        fun init(context: Context, config: TrackConfig): TrackState = instance ?: TrackState(
            config,
            Room.databaseBuilder(context, TrackDatabase::class.java, "track_events.db").build().eventDao(),
            AuthManager(context, config)
        ).also { instance = it }
    }
}
