/*
 * Describes one downloaded media file on disk for a history list; the companion factories build it
 * from a File, and its methods turn it into display text, type checks and a MIME type on demand.
 * Size and date are read from the file when the factory runs, while the existence checks query the
 * file system on every call. The companion's extension sets drive isVideo, isAudio and
 * isMediaFile, and equality ignores the URLs and thumbnail.
 */
package ru.solredex.tiktokdownloader.data.model

import android.graphics.Bitmap
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class HistoryItem(
    val filePath: String,
    val fileName: String,
    val fileSize: Long,
    val dateAdded: Long,
    val sourceUrl: String? = null,
    val thumbnailUrl: String? = null,
    var thumbnail: Bitmap? = null
) {
    /**
     * Thresholds are binary: 1023 gives "1023 B", 1536 gives "1.5 KB" and 3145728 gives "3.0 MB".
     * The decimal separator follows the default locale.
     */
    fun getFormattedSize(): String = when {
        fileSize < 1024 -> "$fileSize B"
        fileSize < 1024 * 1024 -> String.format(Locale.getDefault(), "%.1f KB", fileSize / 1024.0)
        else -> String.format(Locale.getDefault(), "%.1f MB", fileSize / (1024.0 * 1024.0))
    }

    fun getFormattedDate(): String =
        SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(dateAdded))

    fun getDisplayName(): String {
        var name = fileName
        // Longest extensions are checked first; only one extension is stripped
        for (ext in listOf("mp4","mkv","webm","mov","avi","3gp","mp3","m4a","aac","wav","flac","ogg","opus")
            .sortedByDescending { it.length }) {
            // The match ignores case, and dropLast removes the same number of characters from the
            // original string, so "Clip.MP4" becomes "Clip".
            if (name.lowercase().endsWith(".$ext")) {
                name = name.dropLast(ext.length + 1)
                break
            }
        }
        // If the rest of the name after video_ parses as a Long, it is treated as epoch
        // milliseconds and replaced by a formatted date. A non-numeric suffix leaves the name
        // unchanged.
        if (name.startsWith("video_")) {
            val ts = name.removePrefix("video_").toLongOrNull()
            if (ts != null) name =
                "Видео от ${SimpleDateFormat("dd.MM.yy_HH:mm", Locale.getDefault()).format(Date(ts))}"
        }
        return name
    }

    fun getFileExtension(): String = fileName.substringAfterLast(".", "").lowercase()
    fun isVideo(): Boolean = getFileExtension() in VIDEO_EXTS
    fun isAudio(): Boolean = getFileExtension() in AUDIO_EXTS
    /**
     * Checked anew on each call, because the item can outlive its file.
     */
    fun isMediaExists(): Boolean = File(filePath).exists()
    fun isVideoExists(): Boolean = isMediaExists()
    fun getFile(): File = File(filePath)

    fun getMimeType(): String = when (getFileExtension()) {
        "mp4" -> "video/mp4"
        "mkv" -> "video/x-matroska"
        "webm" -> "video/webm"
        "mov" -> "video/quicktime"
        "avi" -> "video/x-msvideo"
        "mp3" -> "audio/mpeg"
        "m4a" -> "audio/mp4"
        "aac" -> "audio/aac"
        "wav" -> "audio/wav"
        "flac" -> "audio/flac"
        "ogg" -> "audio/ogg"
        "opus" -> "audio/opus"
        "3gp" -> "video/3gpp"
        else -> "*/*"
    }

    companion object {
        val VIDEO_EXTS = setOf("mp4","mkv","webm","mov","avi","3gp")
        val AUDIO_EXTS = setOf("mp3","m4a","aac","wav","flac","ogg","opus")
        val MEDIA_EXTS = VIDEO_EXTS + AUDIO_EXTS

        fun isMediaExtension(ext: String): Boolean = ext.lowercase() in MEDIA_EXTS
        fun isMediaFile(file: File): Boolean =
            file.isFile && file.extension.lowercase() in MEDIA_EXTS

        /**
         * Length and modification time are captured now, so later changes to the file are not
         * reflected in this item.
         */
        fun fromFile(file: File): HistoryItem = HistoryItem(
            file.absolutePath, file.name, file.length(), file.lastModified()
        )

        fun fromFileWithMetadata(
            file: File, sourceUrl: String? = null, thumbnailUrl: String? = null
        ): HistoryItem = HistoryItem(
            file.absolutePath, file.name, file.length(), file.lastModified(),
            sourceUrl, thumbnailUrl
        )

        fun fromFileAndUrl(file: File, url: String): HistoryItem = HistoryItem(
            file.absolutePath, file.name, file.length(), file.lastModified(), url
        )
    }

    /**
     * Only path, name, size and date are compared, consistent with hashCode, so changing the
     * mutable thumbnail does not alter set or map membership.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as HistoryItem
        return filePath == other.filePath && fileName == other.fileName &&
            fileSize == other.fileSize && dateAdded == other.dateAdded
    }

    override fun hashCode(): Int {
        var r = filePath.hashCode()
        r = 31 * r + fileName.hashCode()
        r = 31 * r + fileSize.hashCode()
        r = 31 * r + dateAdded.hashCode()
        return r
    }

    override fun toString() = "HistoryItem(fileName='$fileName', fileSize=$fileSize, dateAdded=$dateAdded)"
}
