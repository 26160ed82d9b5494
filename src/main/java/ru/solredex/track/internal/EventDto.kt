/*
 * Serializable shape of one event, mapping Kotlin property names to snake_case JSON keys.
 */
package ru.solredex.track.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires only event, deviceId and ts, and the other fields default to null or an empty
 * map.
 */
@Serializable
internal data class EventDto(
    val event: String,
    @SerialName("device_id") val deviceId: String,
    val ts: Long,
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("app_version") val appVersion: String? = null,
    @SerialName("os_version") val osVersion: String? = null,
    val locale: String? = null,
    val model: String? = null,
    val props: Map<String, String> = emptyMap()
)
