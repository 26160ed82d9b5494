/*
 * A Room database whose only table holds EventEntity rows, reached through eventDao.
 */
package ru.solredex.track.internal

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [EventEntity::class], version = 1, exportSchema = false)
internal abstract class TrackDatabase : RoomDatabase() {
    abstract fun eventDao(): EventDao
}
