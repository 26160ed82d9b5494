package ru.solredex.track

/**
 * Settings for [TrackKit.init]. baseUrl is the tracking server, without a trailing slash.
 */
data class TrackConfig(
    val baseUrl: String,
    val appVersion: String,
    val maxBatchSize: Int = 50,
    val debugLogging: Boolean = false
)
