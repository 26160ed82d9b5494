/*
 * Wraps a Python module named "downloader", run through Chaquopy, in Kotlin suspend functions that
 * each switch to the IO dispatcher. Every public call first starts the Python runtime lazily
 * through initializePython, then looks up the module and calls one Python function: list formats,
 * download with progress, get a thumbnail or title, or cancel. Progress comes back from Python
 * through a local callback object that clamps the percent and builds a status string before
 * handing a DownloadProgress to the caller's lambda. Failures in format listing and downloads are
 * rethrown as DownloadException, while the thumbnail, title and cancel calls log errors and return
 * a fallback.
 */
package ru.solredex.tiktokdownloader.downloader

import android.content.Context
import android.util.Log
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PythonDownloader(private val context: Context) {

    /**
     * Carries only a message string, and the caught exception is not attached as a cause, so
     * callers see just the text.
     */
    class DownloadException(message: String) : Exception(message)

    /**
     * percent is always clamped to 0..100 by the progress callbacks, and status is display text
     * built from the raw percent.
     */
    data class DownloadProgress(
        val percent: Int,
        val downloadedBytes: Long,
        val totalBytes: Long,
        val status: String
    )

    /**
     * Filled from one Python row of at least eight items in fixed order; every field except
     * hasAudio is kept as the string form of the Python value.
     */
    data class VideoFormat(
        val formatId: String,
        val qualityDesc: String,
        val height: String,
        val filesize: String,
        val hasAudio: Boolean,
        val width: String,
        val contentType: String,
        val formatSpecifier: String
    )

    /**
     * Set once the runtime is known to be started, so later calls skip the start check.
     */
    private var pythonInitialized = false

    private fun initializePython() {
        if (!pythonInitialized) {
            // Checking isStarted lets a runtime already started elsewhere in the process be reused
            // instead of started a second time.
            if (!Python.isStarted()) {
                Python.start(AndroidPlatform(context.applicationContext))
            }
            pythonInitialized = true
        }
    }

    suspend fun getVideoFormats(url: String): List<VideoFormat> = withContext(Dispatchers.IO) {
        try {
            initializePython()
            val py = Python.getInstance()
            val module = py.getModule("downloader")

            Log.d("PythonDownloader", "Fetching formats for URL: $url")
            // The result must be a Python sequence; if it is not, asList throws and the outer
            // catch turns that into DownloadException.
            val result = module.callAttr("list_formats", url).asList()

            Log.d("PythonDownloader", "Received ${result.size} formats")

            val formats = mutableListOf<VideoFormat>()
            for (item in result) {
                try {
                    val fields = item.asList()
                    // Rows with fewer than eight items are dropped silently, and items past the
                    // eighth are ignored; if no row qualifies, an empty list is returned.
                    if (fields.size >= 8) {
                        // hasAudio is true only when the fifth item prints exactly as "1"; a
                        // Python True prints "True" and so gives false.
                        val format = VideoFormat(
                            formatId = fields[0].toString(),
                            qualityDesc = fields[1].toString(),
                            height = fields[2].toString(),
                            filesize = fields[3].toString(),
                            hasAudio = fields[4].toString() == "1",
                            width = fields[5].toString(),
                            contentType = fields[6].toString(),
                            formatSpecifier = fields[7].toString()
                        )
                        formats.add(format)
                        Log.d("PythonDownloader", "Format: ${format.qualityDesc}")
                    }
                } catch (e: Exception) {
                    Log.e("PythonDownloader", "Error parsing format", e)
                }
            }
            formats
        } catch (e: Exception) {
            Log.e("PythonDownloader", "Error getting formats", e)
            throw DownloadException("Failed to get formats: ${e.message}")
        }
    }

    /**
     * Writes to the exact path given, returns that same File, and judges success only by whether
     * the file exists afterwards.
     */
    suspend fun downloadVideoWithName(
        url: String,
        formatSpecifier: String,
        outputFile: File,
        onProgress: (DownloadProgress) -> Unit
    ): File = withContext(Dispatchers.IO) {
        try {
            initializePython()
            val py = Python.getInstance()
            val module = py.getModule("downloader")

            Log.d("PythonDownloader", "====================================")
            Log.d("PythonDownloader", "Starting downloadVideoWithName")
            Log.d("PythonDownloader", "URL: $url")
            Log.d("PythonDownloader", "Output file: ${outputFile.absolutePath}")
            Log.d("PythonDownloader", "Format specifier: $formatSpecifier")
            Log.d("PythonDownloader", "====================================")

            // Called from Python with the current download progress
            class ProgressCallback(private val onProgressCallback: (DownloadProgress) -> Unit) {
                fun call(percent: Int, downloadedBytes: Long, totalBytes: Long) {
                    Log.d("PythonDownloader", "Progress callback: percent=$percent, downloaded=$downloadedBytes, total=$totalBytes")
                    // Example: -1 becomes 0 and 150 becomes 100, so DownloadProgress.percent stays
                    // in range.
                    val actualPercent = when {
                        percent < 0 -> 0
                        percent > 100 -> 100
                        else -> percent
                    }

                    // Chosen from the raw percent: 42 with 5242880 of 12582912 bytes gives "42% 📥
                    // 5.0 MB / 12.0 MB", and any value of 100 or more gives the done text.
                    val status = when {
                        percent < 0 -> "Подготовка..."
                        percent < 100 -> "$actualPercent% 📥 ${formatFileSize(downloadedBytes)} / ${formatFileSize(totalBytes)}"
                        else -> "✅ Готово! 100%"
                    }

                    // The lambda runs on whatever thread Python calls from, with no switch to the
                    // main thread.
                    onProgressCallback(DownloadProgress(actualPercent, downloadedBytes, totalBytes, status))
                }
            }

            val callback = PyObject.fromJava(ProgressCallback(onProgress))

            Log.d("PythonDownloader", "Calling Python download_to_file...")
            // Blocks until Python returns, and the arguments must stay in this order: url, path,
            // callback, format specifier.
            module.callAttr("download_to_file", url, outputFile.absolutePath, callback, formatSpecifier)
            Log.d("PythonDownloader", "Python download_to_file completed")

            // Only existence is checked, so an empty file still counts as success.
            if (!outputFile.exists()) {
                Log.e("PythonDownloader", "File was not created: ${outputFile.absolutePath}")
                throw DownloadException("File was not created")
            }

            Log.d("PythonDownloader", "✅ Download OK: ${outputFile.absolutePath}")
            outputFile

        } catch (e: Exception) {
            Log.e("PythonDownloader", "Download failed", e)
            Log.e("PythonDownloader", "Error message: ${e.message}")
            e.printStackTrace()
            // A DownloadException thrown above is caught here too, so its message becomes
            // "Download failed: File was not created".
            throw DownloadException("Download failed: ${e.message}")
        }
    }

    /**
     * Names the file itself from the current time in outputDir and calls the Python function
     * "download" rather than "download_to_file"; it makes no existence check.
     */
    suspend fun downloadVideo(
        url: String,
        formatSpecifier: String,
        outputDir: File,
        onProgress: (DownloadProgress) -> Unit
    ): File = withContext(Dispatchers.IO) {
        try {
            initializePython()
            val py = Python.getInstance()
            val module = py.getModule("downloader")

            val timestamp = System.currentTimeMillis()
            // Gives names such as video_<millis>.mp4, so two calls in the same millisecond target
            // the same path.
            val tempFile = File(outputDir, "video_$timestamp.mp4")
            Log.d("PythonDownloader", "Download: $url -> ${tempFile.absolutePath}")

            // Called from Python with the current download progress
            class ProgressCallback(private val onProgressCallback: (DownloadProgress) -> Unit) {
                fun call(percent: Int, downloadedBytes: Long, totalBytes: Long) {
                    val actualPercent = when {
                        percent < 0 -> 0
                        percent > 100 -> 100
                        else -> percent
                    }
                    val status = when {
                        percent < 0 -> "Подготовка..."
                        percent < 100 -> "$actualPercent% 📥 ${formatFileSize(downloadedBytes)} / ${formatFileSize(totalBytes)}"
                        else -> "✅ Готово! 100%"
                    }
                    onProgressCallback(DownloadProgress(actualPercent, downloadedBytes, totalBytes, status))
                }
            }

            val callback = PyObject.fromJava(ProgressCallback(onProgress))

            module.callAttr("download", url, tempFile.absolutePath, callback, formatSpecifier)

            Log.d("PythonDownloader", "✅ Download OK: ${tempFile.absolutePath}")
            tempFile
        } catch (e: Exception) {
            Log.e("PythonDownloader", "Download failed", e)
            throw DownloadException("Download failed: ${e.message}")
        }
    }

    /**
     * Returns null when no thumbnail URL is found and on any error, so callers never see an
     * exception.
     */
    suspend fun getVideoThumbnailUrl(url: String): String? = withContext(Dispatchers.IO) {
        try {
            initializePython()
            val py = Python.getInstance()
            val module = py.getModule("downloader")

            val thumbnailUrl = module.callAttr("get_video_thumbnail", url).toString()
            // A Python None prints as "None", so that string and an empty string both count as no
            // thumbnail.
            if (thumbnailUrl.isNotEmpty() && thumbnailUrl != "None") {
                Log.d("PythonDownloader", "Found thumbnail URL: $thumbnailUrl")
                thumbnailUrl
            } else {
                Log.d("PythonDownloader", "No thumbnail found")
                null
            }
        } catch (e: Exception) {
            Log.e("PythonDownloader", "Error getting thumbnail", e)
            null
        }
    }

    /**
     * Starts Python if needed even just to cancel, and any failure is only logged, so callers get
     * no signal.
     */
    suspend fun cancelDownload() = withContext(Dispatchers.IO) {
        try {
            initializePython()
            val py = Python.getInstance()
            val module = py.getModule("downloader")
            module.callAttr("cancel_download")
            Log.d("PythonDownloader", "✅ cancel_download called")
        } catch (e: Exception) {
            Log.e("PythonDownloader", "❌ cancel_download failed", e)
        }
    }

    suspend fun getVideoTitle(url: String): String = withContext(Dispatchers.IO) {
        try {
            initializePython()
            val py = Python.getInstance()
            val module = py.getModule("downloader")

            val title = module.callAttr("get_video_title", url).toString()
            // Removes \ / : * ? " < > |, turns spaces into underscores and keeps at most 100
            // characters: "My clip: part 1?" becomes "My_clip_part_1".
            val cleanTitle = title.replace(Regex("[\\\\/:*?\"<>|]"), "")
                .replace(" ", "_")
                .take(100)

            Log.d("PythonDownloader", "Video title: $cleanTitle")
            cleanTitle
        } catch (e: Exception) {
            // On any error the title falls back to video_<millis>.
            Log.e("PythonDownloader", "Error getting video title", e)
            "video_${System.currentTimeMillis()}"
        }
    }

    /**
     * Uses binary steps of 1024, printed with one decimal in the default locale: 1536 gives "1.5
     * KB" and 1023 gives "1023 B".
     */
    private fun formatFileSize(bytes: Long): String {
        return when {
            bytes >= 1073741824 -> "%.1f GB".format(bytes / 1073741824.0)
            bytes >= 1048576 -> "%.1f MB".format(bytes / 1048576.0)
            bytes >= 1024 -> "%.1f KB".format(bytes / 1024.0)
            else -> "$bytes B"
        }
    }

    companion object {
        fun getAvailableSpace(dir: File): Long {
            // Free bytes on the partition holding dir; java.io.File returns 0 when the path names
            // no partition.
            return dir.freeSpace
        }

        /**
         * Same thresholds and output as the private formatFileSize, available to callers without
         * an instance.
         */
        fun formatFileSize(bytes: Long): String {
            return when {
                bytes >= 1073741824 -> "%.1f GB".format(bytes / 1073741824.0)
                bytes >= 1048576 -> "%.1f MB".format(bytes / 1048576.0)
                bytes >= 1024 -> "%.1f KB".format(bytes / 1024.0)
                else -> "$bytes B"
            }
        }
    }
}
