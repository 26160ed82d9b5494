/*
 * Queues events in a Room table that is read oldest first by ts. Fetched batches are then either
 * deleted by id or have retry_count raised, and deleteFailed purges rows that reached the retry
 * limit.
 */
package ru.solredex.track.internal

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction

@Dao
internal interface EventDao {

    @Insert
    suspend fun insert(event: EventEntity): Long

    @Insert
    suspend fun insertAll(events: List<EventEntity>): List<Long>

    @Query("SELECT * FROM events ORDER BY ts ASC LIMIT :limit")
    suspend fun getOldest(limit: Int): List<EventEntity>

    /** Fetches the next batch: the oldest [limit] events. */
    @Transaction
    suspend fun drainBatch(limit: Int): List<EventEntity> = getOldest(limit)

    @Query("DELETE FROM events WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    /**
     * Each call adds one per listed id, so with maxRetries 3 a row reaches deleteFailed's cutoff
     * after its third increment.
     */
    @Query("UPDATE events SET retry_count = retry_count + 1 WHERE id IN (:ids)")
    suspend fun incrementRetry(ids: List<Long>)

    /**
     * Returns the number of rows removed.
     */
    @Query("DELETE FROM events WHERE retry_count >= :maxRetries")
    suspend fun deleteFailed(maxRetries: Int): Int

    @Query("SELECT COUNT(*) FROM events")
    suspend fun count(): Int
}
