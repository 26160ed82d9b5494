package ru.solredex.track.internal

/**
 * createdAt defaults to construction time, independent of ts; retryCount starts at zero.
 */
internal data class EventEntity(
    val id: Long = 0,
    val eventType: String,
    val ts: Long,
    val sessionId: String?,
    val appVersion: String?,
    val osVersion: String?,
    val locale: String?,
    val model: String?,
    /** JSON-строка с произвольными свойствами события. */
    val propsJson: String,
    val retryCount: Int = 0,
    val createdAt: Long = System.currentTimeMillis()
)
