/*
 * Room row for one stored event in table "events": type, timestamp, optional session and device
 * context, JSON properties, a retry counter and a creation time.
 */
package ru.solredex.track.internal

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * With id left at 0, Room generates the key on insert. createdAt is set when the object is
 * constructed, not when it is inserted.
 */
@Entity(tableName = "events")
internal data class EventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val eventType: String,
    val ts: Long,
    val sessionId: String?,
    val appVersion: String?,
    val osVersion: String?,
    val locale: String?,
    val model: String?,
    /** JSON-строка с произвольными свойствами события. */
    val propsJson: String,
    @ColumnInfo(name = "retry_count") val retryCount: Int = 0,
    val createdAt: Long = System.currentTimeMillis()
)
