/*
 * Turns a media file into an audio file in the same directory by running FFmpeg through FFmpegKit.
 * There are three public entry points: extracting the audio track from a video with or without a
 * progress callback, and re-encoding an audio file into another format. Each entry point checks
 * the input, derives the output path from the input's base name and the requested extension, and
 * deletes any file already there. It then picks an encoder for that extension and builds an FFmpeg
 * argument list. Before running it, the total duration is read from FFmpeg's "Duration:" output,
 * and executeWithProgress suspends until the async session ends, turning "time=" log lines into a
 * 0–1 fraction of that duration. A path is returned only when the session succeeded and the output
 * is non-empty; otherwise any partial output is deleted and null is returned.
 */
package ru.solredex.tiktokdownloader.utils

import android.content.Context
import android.util.Log
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.LogCallback
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class AudioExtractor(private val context: Context) {
    companion object {
        private const val TAG = "AudioExtractor"
    }

    /**
     * Извлечь аудио из видеофайла (без прогресса)
     */
    suspend fun extractAudio(
        videoPath: String,
        audioFormat: String = "mp3",
        bitrate: String = "192k"
    ): String? = withContext(Dispatchers.IO) {
        // Every failure path returns null rather than throwing, so callers only need a null check;
        // exceptions from file access or FFmpegKit are logged with their stack trace.
        try {
            val videoFile = File(videoPath)

            if (!videoFile.exists()) {
                Log.e(TAG, "❌ File not found: $videoPath")
                return@withContext null
            }

            // Проверяем, не является ли файл уже аудио
            val videoExt = videoFile.extension.lowercase(Locale.ROOT)
            val audioExtensions = listOf("mp3", "m4a", "wav", "flac", "aac", "ogg", "opus")
            // An input that already has an audio extension is returned as-is without running
            // FFmpeg, so the result may be the caller's own path; for example "clip.M4A" is
            // lowercased to "m4a" and returned unchanged.
            if (videoExt in audioExtensions) {
                Log.d(TAG, "⏭️ File is already audio: $videoPath")
                return@withContext videoPath
            }

            val baseName = videoFile.nameWithoutExtension
            // parentFile is null for a bare relative name such as "video.mp4", which has no
            // directory part, so such paths end here with null.
            val outputDir = videoFile.parentFile ?: run {
                Log.e(TAG, "❌ Failed to get parent directory")
                return@withContext null
            }

            if (!outputDir.exists()) {
                outputDir.mkdirs()
            }

            // The output sits beside the input under the same base name, e.g. /d/clip.mp4 with
            // format "mp3" gives /d/clip.mp3; audioFormat is used as written, so its case goes
            // into the file name.
            val audioFile = File(outputDir, "$baseName.$audioFormat")

            // Удаляем существующий файл, если он есть
            if (audioFile.exists()) {
                // Deleting first means the exists()/length() check after the run cannot be
                // satisfied by a stale file from an earlier run.
                Log.d(TAG, "🗑️ Deleting existing audio file: ${audioFile.absolutePath}")
                audioFile.delete()
            }

            // The encoder below is chosen from the lowercased format: m4a and aac both use aac,
            // and any unlisted format falls back to libmp3lame while the file still gets the
            // requested extension.
            Log.d(TAG, "🎵 Extracting audio from: $videoPath")
            Log.d(TAG, "📁 Output: ${audioFile.absolutePath}")

            // Выбор кодека
            val codec = when (audioFormat.lowercase(Locale.ROOT)) {
                "mp3" -> "libmp3lame"
                "aac", "m4a" -> "aac"
                "wav" -> "pcm_s16le"
                "ogg" -> "libvorbis"
                "flac" -> "flac"
                "opus" -> "libopus"
                else -> "libmp3lame"
            }

            // Строим команду FFmpeg
            val ffmpegArgs = mutableListOf(
                "-i", videoPath,
                "-vn",                    // Без видео
                "-acodec", codec,          // Кодек
                "-b:a", bitrate,          // Битрейт
                "-y",                      // Перезаписать выходной файл
                audioFile.absolutePath
            )

            // The joined string is only logged; FFmpeg receives the argument array itself, so a
            // path containing spaces stays one argument.
            val command = ffmpegArgs.joinToString(" ")
            Log.d(TAG, "🔧 FFmpeg command: $command")

            // Получаем длительность для точного прогресса
            val totalDuration = getMediaDuration(videoPath)
            // A duration of 0 means it could not be read; progress is then computed only for log
            // lines that carry their own Duration entry.
            Log.d(TAG, "⏱️ Total duration: $totalDuration seconds")

            // Выполняем команду с прогрессом
            val success = executeWithProgress(
                arguments = ffmpegArgs.toTypedArray(),
                totalDuration = totalDuration
            ) { progress ->
                Log.d(TAG, "📊 FFmpeg progress: ${(progress * 100).toInt()}%")
            }

            // A successful return code alone is not enough: the output must also exist and be
            // non-empty before its path is returned.
            if (success && audioFile.exists() && audioFile.length() > 0) {
                Log.d(TAG, "✅ Audio extracted: ${audioFile.absolutePath}")
                return@withContext audioFile.absolutePath
            } else {
                Log.e(TAG, "❌ Audio extraction failed")
                // A partial or empty output is removed so that a failed run leaves no file under
                // the derived name.
                if (audioFile.exists()) {
                    audioFile.delete()
                }
                return@withContext null
            }

        } catch (e: Exception) {
            Log.e(TAG, "❌ Error extracting audio: ${e.message}", e)
            return@withContext null
        }
    }

    /**
     * Конвертировать аудио (например, m4a в mp3)
     */
    suspend fun convertAudio(
        audioPath: String,
        outputFormat: String = "mp3",
        bitrate: String = "192k",
        onProgress: (Float) -> Unit = {}
    ): String? = withContext(Dispatchers.IO) {
        // Unlike extraction, conversion accepts only inputs with a known audio extension and
        // reports every final outcome through onProgress: 0 for failure, 1 for success or when
        // nothing had to be done.
        try {
            val audioFile = File(audioPath)

            if (!audioFile.exists()) {
                Log.e(TAG, "❌ Audio file not found: $audioPath")
                onProgress(0f)
                return@withContext null
            }

            val extension = audioFile.extension.lowercase(Locale.ROOT)
            val audioExtensions = listOf("m4a", "mp3", "wav", "flac", "aac", "ogg", "opus")

            if (extension !in audioExtensions) {
                Log.e(TAG, "❌ Not an audio file: $extension")
                onProgress(0f)
                return@withContext null
            }

            // The comparison is case-insensitive on both sides, so "song.MP3" with outputFormat
            // "mp3" is returned unchanged with progress 1.
            if (extension == outputFormat.lowercase(Locale.ROOT)) {
                Log.d(TAG, "⏭️ File already in $outputFormat format")
                onProgress(1f)
                return@withContext audioPath
            }

            val baseName = audioFile.nameWithoutExtension
            val outputDir = audioFile.parentFile ?: run {
                Log.e(TAG, "❌ Failed to get parent directory")
                onProgress(0f)
                return@withContext null
            }

            if (!outputDir.exists()) {
                outputDir.mkdirs()
            }

            // Output naming and encoder choice follow the same rules as extraction; the argument
            // list below differs only by not passing -vn.
            val convertedFile = File(outputDir, "$baseName.$outputFormat")

            // Удаляем существующий файл
            if (convertedFile.exists()) {
                Log.d(TAG, "🗑️ Deleting existing output file: ${convertedFile.absolutePath}")
                convertedFile.delete()
            }

            Log.d(TAG, "🔄 Converting audio: ${audioFile.absolutePath}")
            Log.d(TAG, "📁 Output: ${convertedFile.absolutePath}")

            // Выбор кодека
            val codec = when (outputFormat.lowercase(Locale.ROOT)) {
                "mp3" -> "libmp3lame"
                "aac", "m4a" -> "aac"
                "wav" -> "pcm_s16le"
                "ogg" -> "libvorbis"
                "flac" -> "flac"
                "opus" -> "libopus"
                else -> "libmp3lame"
            }

            // Строим команду FFmpeg
            val ffmpegArgs = mutableListOf(
                "-i", audioPath,
                "-acodec", codec,
                "-b:a", bitrate,
                "-y",
                convertedFile.absolutePath
            )

            val command = ffmpegArgs.joinToString(" ")
            Log.d(TAG, "🔧 FFmpeg command: $command")

            // Получаем длительность для точного прогресса
            val totalDuration = getMediaDuration(audioPath)
            Log.d(TAG, "⏱️ Total duration: $totalDuration seconds")

            // Начальный прогресс
            if (totalDuration > 0) {
                // The 0.05 starting value is sent only when a duration is known; without one,
                // executeWithProgress may report nothing before the end.
                onProgress(0.05f)
            }

            // Выполняем команду с прогрессом
            val success = executeWithProgress(
                arguments = ffmpegArgs.toTypedArray(),
                totalDuration = totalDuration
            ) { progress ->
                val clampedProgress = progress.coerceIn(0f, 1f)
                // executeWithProgress already clamps to 0..1, so this coerceIn leaves its values
                // as they are.
                onProgress(clampedProgress)
                Log.d(TAG, "📊 Conversion progress: ${(clampedProgress * 100).toInt()}%")
            }

            // 0.95 is sent after FFmpeg returns, whatever the outcome, just before the final 1 or
            // 0; a caller that last saw 0.99 therefore sees the value step back briefly.
            onProgress(0.95f)

            if (success && convertedFile.exists() && convertedFile.length() > 0) {
                Log.d(TAG, "✅ Audio converted: ${convertedFile.absolutePath}")
                onProgress(1f)
                return@withContext convertedFile.absolutePath
            } else {
                Log.e(TAG, "❌ Conversion failed")
                onProgress(0f)
                if (convertedFile.exists()) {
                    convertedFile.delete()
                }
                return@withContext null
            }

        } catch (e: Exception) {
            Log.e(TAG, "❌ Error converting audio: ${e.message}", e)
            onProgress(0f)
            return@withContext null
        }
    }

    /**
     * Получить длительность медиафайла через FFmpeg
     */
    private suspend fun getMediaDuration(filePath: String): Float = withContext(Dispatchers.IO) {
        // Returns seconds as a Float, or 0 when the file is missing, no output contains a parsable
        // Duration line, or anything throws; callers treat 0 as unknown.
        try {
            // Проверяем существование файла
            val f = File(filePath)
            if (!f.exists()) {
                Log.e(TAG, "❌ File not found: $filePath")
                return@withContext 0f
            }

            val ffprobeArgs = listOf(
                "-v", "error",
                "-show_entries", "format=duration",
                "-of", "default=noprint_wrappers=1:nokey=1",
                filePath
            )

            val command = ffprobeArgs.joinToString(" ")

            Log.d(TAG, "🔍 Getting duration: ffprobe $command")

            // Запускаем ffmpeg через FFmpegKit
            val session = FFmpegKit.executeWithArguments(
                arrayOf("-i", filePath, "2>&1", "|", "grep", "Duration")
            )
            // session.output holds the log text FFmpeg produced for that session; a null output is
            // searched as an empty string and simply finds no match.
            val output = session.output

            // Парсим длительность из вывода FFmpeg
            val durationRegex = Regex("Duration: (\\d{2}:\\d{2}:\\d{2}\\.\\d{2})")
            // The pattern needs exactly two digits per field plus hundredths, e.g. "Duration:
            // 00:01:05.40", which parseTimeToSeconds turns into 65.4.
            val match = durationRegex.find(output ?: "")

            if (match != null) {
                val timeStr = match.groupValues[1]
                val seconds = parseTimeToSeconds(timeStr)
                Log.d(TAG, "⏱️ Duration: $seconds seconds")
                return@withContext seconds
            }

            // Альтернативный способ
            try {
                // If the first run yields no match, FFmpeg is run again with only the input file,
                // and its output is searched with the same pattern.
                val alternativeSession = FFmpegKit.executeWithArguments(arrayOf("-i", filePath))
                val alternativeOutput = alternativeSession.output

                val alternativeMatch = durationRegex.find(alternativeOutput ?: "")
                if (alternativeMatch != null) {
                    val timeStr = alternativeMatch.groupValues[1]
                    val seconds = parseTimeToSeconds(timeStr)
                    Log.d(TAG, "⏱️ Duration (probe): $seconds seconds")
                    return@withContext seconds
                }
            } catch (e: Exception) {
                Log.w(TAG, "⚠️ FFprobe failed: ${e.message}")
            }

            // When both attempts find nothing, 0 is still returned rather than null, so callers go
            // on and rely on per-line Duration text for progress.
            Log.w(TAG, "⚠️ Could not determine duration")
            return@withContext 0f

        } catch (e: Exception) {
            Log.e(TAG, "❌ Error getting duration: ${e.message}")
            return@withContext 0f
        }
    }

    /**
     * Выполнить FFmpeg команду с прогрессом (асинхронно)
     */
    private suspend fun executeWithProgress(
        command: String,
        totalDuration: Float = 0f,
        onProgress: (Float) -> Unit
    ): Boolean = executeWithProgress(FFmpegKitConfig.parseArguments(command), totalDuration, onProgress)

    /**
     * Выполнить FFmpeg с аргументами и прогрессом (асинхронно)
     */
    private suspend fun executeWithProgress(
        arguments: Array<String>,
        totalDuration: Float = 0f,
        onProgress: (Float) -> Unit
    ): Boolean = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "🚀 Starting async FFmpeg: ${arguments.joinToString(" ")}")
        Log.d(TAG, "⏱️ Total duration: $totalDuration seconds")

        // lastProgress is local to this call and touched only by the log callback, so each run
        // starts its throttling from 0.
        var lastProgress = 0f

        // This session's own log callback, so that progress goes to this caller alone
        val logCallback = LogCallback { log ->
            val message = log.message ?: ""

            // Обрабатываем строки с прогрессом
            if (message.contains("time=")) {
                try {
                    // Times are matched in the same HH:MM:SS.hh form as durations; a line with any
                    // other time format gives no match and is skipped.
                    val timeRegex = Regex("time=(\\d{2}:\\d{2}:\\d{2}\\.\\d{2})")
                    val timeMatch = timeRegex.find(message)

                    if (timeMatch != null) {
                        val currentTimeStr = timeMatch.groupValues[1]
                        val currentSeconds = parseTimeToSeconds(currentTimeStr)

                        // Если длительность не передана, пытаемся найти в логах
                        val duration = if (totalDuration > 0) {
                            totalDuration
                        } else {
                            // Without a known total, the duration is looked for only in this same
                            // line and not remembered from earlier lines, so progress is reported
                            // only for lines that carry both entries.
                            val durationRegex = Regex("Duration: (\\d{2}:\\d{2}:\\d{2}\\.\\d{2})")
                            val durationMatch = durationRegex.find(message)
                            if (durationMatch != null) {
                                parseTimeToSeconds(durationMatch.groupValues[1])
                            } else 0f
                        }

                        if (duration > 0) {
                            // Example: time=00:00:30.00 against a duration of 120 gives 0.25; a
                            // time past the duration is capped at 1.
                            val progress = (currentSeconds / duration).coerceIn(0f, 1f)

                            // Only steps larger than one percentage point are sent: with
                            // lastProgress at 0.25, a new 0.255 is dropped and 0.27 is sent.
                            // Because the test is strictly greater, reported values only rise and
                            // never repeat.
                            if (progress - lastProgress > 0.01f) {
                                lastProgress = progress
                                onProgress(progress)
                                Log.d(TAG, "📊 FFmpeg progress: ${(progress * 100).toInt()}% ($currentSeconds/$duration)")
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Игнорируем ошибки парсинга
                }
            }
        }

        // Выполняем команду ассинхронно
        val session = FFmpegKit.executeWithArgumentsAsync(arguments,
            { session ->
                val success = ReturnCode.isSuccess(session.returnCode)
                Log.d(TAG, "✅ FFmpeg session finished. Success: $success")
                // A failing return code resumes with false instead of throwing, so callers learn
                // about failure through the Boolean alone.
                if (continuation.isActive) {
                    if (success) {
                        continuation.resume(true)
                    } else {
                        Log.e(TAG, "❌ FFmpeg failed: ${session.failStackTrace}")
                        continuation.resume(false)
                    }
                }
            },
            logCallback,
            { statistics ->
                // Statistics callback - можно игнорировать
            }
        )

        // Cancelling stops the session; its completion callback then finds the continuation inactive.
        continuation.invokeOnCancellation {
            // The sessionId belongs to this call's session, so other conversions running at the
            // same time are not cancelled.
            FFmpegKit.cancel(session.sessionId)
            Log.d(TAG, "⏹️ FFmpeg operation cancelled")
        }
    }

    /**
     * Парсинг времени в формате HH:MM:SS.ms в секунды
     */
    private fun parseTimeToSeconds(timeStr: String): Float {
        // Splits on colons and sums hours*3600 + minutes*60 + seconds; e.g. "01:02:03.50" gives
        // 3600 + 120 + 3.5 = 3723.5.
        try {
            val parts = timeStr.split(":")
            if (parts.size == 3) {
                val hours = parts[0].toFloat()
                val minutes = parts[1].toFloat()
                val seconds = parts[2].toFloat()
                return hours * 3600 + minutes * 60 + seconds
            }
        } catch (e: Exception) {
            // Игнорируем
        }
        // A string without exactly three fields, or with a non-numeric field, yields 0, which
        // callers read as no usable time.
        return 0f
    }

    /**
     * Извлечь аудио с прогрессом
     */
    suspend fun extractAudioWithProgress(
        videoPath: String,
        audioFormat: String = "mp3",
        bitrate: String = "192k",
        onProgress: (Float) -> Unit
    ): String? = withContext(Dispatchers.IO) {
        // Follows the same steps as extractAudio, but each outcome also goes to onProgress: 0.05
        // before the duration is read, FFmpeg's fractions during the run, 0.95 after it, then 1 or
        // 0.
        try {
            val videoFile = File(videoPath)

            if (!videoFile.exists()) {
                Log.e(TAG, "❌ File not found: $videoPath")
                onProgress(0f)
                return@withContext null
            }

            // Проверяем, не является ли файл уже аудио
            val videoExt = videoFile.extension.lowercase(Locale.ROOT)
            val audioExtensions = listOf("mp3", "m4a", "wav", "flac", "aac", "ogg", "opus")
            // Audio input ends here with progress 1 and the input path itself, the same result
            // extractAudio gives.
            if (videoExt in audioExtensions) {
                Log.d(TAG, "⏭️ File is already audio")
                onProgress(1f)
                return@withContext videoPath
            }

            val baseName = videoFile.nameWithoutExtension
            val outputDir = videoFile.parentFile ?: run {
                Log.e(TAG, "❌ Failed to get parent directory")
                onProgress(0f)
                return@withContext null
            }

            if (!outputDir.exists()) {
                outputDir.mkdirs()
            }

            val audioFile = File(outputDir, "$baseName.$audioFormat")

            // Удаляем существующий файл, если он есть
            if (audioFile.exists()) {
                audioFile.delete()
            }

            Log.d(TAG, "🎵 Extracting audio with progress: $videoPath")

            // Выбор кодека
            val codec = when (audioFormat.lowercase(Locale.ROOT)) {
                "mp3" -> "libmp3lame"
                "aac", "m4a" -> "aac"
                "wav" -> "pcm_s16le"
                "ogg" -> "libvorbis"
                "flac" -> "flac"
                "opus" -> "libopus"
                else -> "libmp3lame"
            }

            val ffmpegArgs = listOf(
                "-i", videoPath,
                "-vn",
                "-acodec", codec,
                "-b:a", bitrate,
                "-y",
                audioFile.absolutePath
            )
            val command = ffmpegArgs.joinToString(" ")

            Log.d(TAG, "🔧 FFmpeg command: $command")

            // Начальный прогресс
            onProgress(0.05f)

            // Получаем длительность для точного прогресса
            val totalDuration = getMediaDuration(videoPath)
            Log.d(TAG, "⏱️ Total duration: $totalDuration seconds")

            // Выполняем команду с прогрессом
            val success = executeWithProgress(
                arguments = ffmpegArgs.toTypedArray(),
                totalDuration = totalDuration,
                onProgress = { progress ->
                    // Прогресс от 0 до 1
                    onProgress(progress)
                    Log.d(TAG, "📊 Extraction progress: ${(progress * 100).toInt()}%")
                }
            )

            // This value is sent whether or not FFmpeg succeeded; the success check just below
            // decides between the final 1 and 0.
            onProgress(0.95f)

            if (success && audioFile.exists() && audioFile.length() > 0) {
                Log.d(TAG, "✅ Audio extracted: ${audioFile.absolutePath}")
                onProgress(1f)
                return@withContext audioFile.absolutePath
            } else {
                Log.e(TAG, "❌ Audio extraction failed")
                onProgress(0f)
                if (audioFile.exists()) {
                    audioFile.delete()
                }
                return@withContext null
            }

        } catch (e: Exception) {
            Log.e(TAG, "❌ Error extracting audio: ${e.message}", e)
            onProgress(0f)
            return@withContext null
        }
    }

    /**
     * Проверить, является ли файл видео
     */
    fun isVideoFile(filePath: String): Boolean {
        // Only the lowercased extension is checked, never the file contents, so a renamed file is
        // judged by its new name, and a path without an extension matches neither list.
        val ext = File(filePath).extension.lowercase(Locale.ROOT)
        val videoExtensions = listOf("mp4", "avi", "mkv", "mov", "wmv", "flv", "webm")
        return ext in videoExtensions
    }

    /**
     * Проверить, является ли файл аудио
     */
    fun isAudioFile(filePath: String): Boolean {
        val ext = File(filePath).extension.lowercase(Locale.ROOT)
        // These are the same seven extensions that the extraction and conversion methods treat as
        // audio, so isAudioFile returning true means extractAudio will return the input path
        // unchanged.
        val audioExtensions = listOf("mp3", "m4a", "wav", "flac", "aac", "ogg", "opus")
        return ext in audioExtensions
    }
}
