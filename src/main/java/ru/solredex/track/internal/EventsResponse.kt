package ru.solredex.track.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ответ сервера на отправку пакета событий. */
@Serializable
internal data class EventsResponse(
    val received: Int,
    val duplicates: Int = 0,
    @SerialName("server_ts") val serverTs: Long
)
