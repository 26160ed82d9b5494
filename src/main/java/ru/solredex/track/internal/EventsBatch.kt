package ru.solredex.track.internal

import kotlinx.serialization.Serializable

/** Тело пакета событий (поле "events"). */
@Serializable
internal data class EventsBatch(val events: List<EventDto>)
