/*
 * Keeps each video path's source and thumbnail URLs as one JSON object in private
 * SharedPreferences. Every read parses the whole object, and each save or removal rewrites it
 * through apply. init must run first, since prefs is lateinit.
 */
package ru.solredex.tiktokdownloader.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object VideoMetadataManager {
    private const val PREFS_NAME = "video_metadata"
    private const val KEY_METADATA = "metadata"
    /**
     * Set only once by init; later init calls keep the first instance.
     */
    private lateinit var prefs: SharedPreferences
    private val gson = Gson()

    data class VideoMetadata(
        val sourceUrl: String? = null,
        val thumbnailUrl: String? = null
    )

    fun init(context: Context) {
        if (!this::prefs.isInitialized) {
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
    }

    fun saveMetadata(videoPath: String, sourceUrl: String?, thumbnailUrl: String?) {
        val metadata = getMetadata().toMutableMap()
        // An existing entry for the same path is replaced, not merged.
        metadata[videoPath] = VideoMetadata(sourceUrl, thumbnailUrl)
        prefs.edit().putString(KEY_METADATA, gson.toJson(metadata)).apply()
    }

    fun getMetadata(videoPath: String): VideoMetadata? {
        return getMetadata()[videoPath]
    }

    fun getThumbnailUrl(videoPath: String): String? {
        return getMetadata(videoPath)?.thumbnailUrl
    }

    fun getSourceUrl(videoPath: String): String? {
        return getMetadata(videoPath)?.sourceUrl
    }

    private fun getMetadata(): Map<String, VideoMetadata> {
        // With nothing stored, the "{}" default parses to an empty map, so lookups return null.
        val json = prefs.getString(KEY_METADATA, "{}") ?: "{}"
        val type = object : TypeToken<Map<String, VideoMetadata>>() {}.type
        return gson.fromJson(json, type)
    }

    fun removeMetadata(videoPath: String) {
        val metadata = getMetadata().toMutableMap()
        metadata.remove(videoPath)
        prefs.edit().putString(KEY_METADATA, gson.toJson(metadata)).apply()
    }

    fun clearAllMetadata() {
        // Dropping the key makes the next read fall back to the empty default.
        prefs.edit().remove(KEY_METADATA).apply()
    }
}
