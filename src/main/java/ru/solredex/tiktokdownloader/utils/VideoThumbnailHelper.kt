/*
 * Supplies a small preview bitmap for a video by trying three sources in order: a JPEG in the
 * app's cache directory, an image downloaded from the given URL, and finally a frame taken from
 * the video file itself. A result from the second or third source is written back to the cache
 * under a key derived from the video path, so later calls for that path stop at the first step.
 * The caller's loading callback runs on the main thread. It reports true only while a local frame
 * is being extracted, and false when any path finishes.
 */
package ru.solredex.tiktokdownloader.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object VideoThumbnailHelper {

    private const val CACHE_DIR = "thumbnails"
    /**
     * Target edge in pixels for every preview. The download path and the pre-Q generation path
     * stretch the image to exactly this square, while getScaledFrameAtTime fits the frame inside
     * it and keeps the aspect ratio.
     */
    private const val THUMBNAIL_SIZE = 200
    private val ioScope = CoroutineScope(Dispatchers.IO)

    /**
     * Получить превью для видео
     * Сначала проверяет кэш, потом скачивает или генерирует
     */
    suspend fun getThumbnail(
        context: Context,
        videoPath: String,
        thumbnailUrl: String? = null,
        onLoading: (Boolean) -> Unit = {}
    ): Bitmap? = withContext(Dispatchers.IO) {

        // 1. Проверяем кэш
        val cached = getCachedThumbnail(context, videoPath)
        // A cache hit returns without touching the network or the video file.
        if (cached != null) {
            withContext(Dispatchers.Main) { onLoading(false) }
            return@withContext cached
        }

        // 2. Пробуем скачать с сервера
        if (!thumbnailUrl.isNullOrEmpty()) {
            try {
                val downloaded = downloadThumbnail(thumbnailUrl)
                // A null download, from a network error or undecodable bytes, falls through to
                // local generation.
                if (downloaded != null) {
                    saveThumbnailToCache(context, videoPath, downloaded)
                    withContext(Dispatchers.Main) { onLoading(false) }
                    return@withContext downloaded
                }
            } catch (e: Exception) {
                Log.e("ThumbnailHelper", "Failed to download thumbnail: ${e.message}")
            }
        }

        // 3. Генерируем локально
        withContext(Dispatchers.Main) { onLoading(true) }
        // A null result is returned as is and nothing is cached, so the next call for this path
        // tries all three steps again.
        val generated = generateThumbnail(videoPath)

        if (generated != null) {
            saveThumbnailToCache(context, videoPath, generated)
        }

        withContext(Dispatchers.Main) { onLoading(false) }
        return@withContext generated
    }

    private suspend fun downloadThumbnail(url: String): Bitmap? = withContext(Dispatchers.IO) {
        try {
            val connection = URL(url).openConnection()
            connection.connect()
            val inputStream = connection.getInputStream()
            // decodeStream returns null when the bytes are not a decodable image, which makes this
            // function return null without throwing.
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream.close()

            // Масштабируем до размера превью
            bitmap?.let {
                Bitmap.createScaledBitmap(it, THUMBNAIL_SIZE, THUMBNAIL_SIZE, true)
            }
        } catch (e: Exception) {
            Log.e("ThumbnailHelper", "Download error: ${e.message}")
            null
        }
    }

    private fun generateThumbnail(videoPath: String): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            // setDataSource throws for a path it cannot open; the catch turns that into null, and
            // finally still releases the retriever.
            retriever.setDataSource(videoPath)

            // Берем кадр с 1 секунды
            val frame = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The timestamp is in microseconds, and OPTION_CLOSEST_SYNC picks the sync frame
                // nearest to it, so the image may come from slightly before or after one second.
                retriever.getScaledFrameAtTime(
                    1_000_000L, // 1 секунда в микросекундах
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    THUMBNAIL_SIZE,
                    THUMBNAIL_SIZE
                )
            } else {
                val bitmap = retriever.getFrameAtTime(
                    1_000_000L,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                )
                bitmap?.let {
                    Bitmap.createScaledBitmap(it, THUMBNAIL_SIZE, THUMBNAIL_SIZE, true)
                }
            }

            frame
        } catch (e: Exception) {
            Log.e("ThumbnailHelper", "Generation error: ${e.message}")
            null
        } finally {
            retriever.release()
        }
    }

    private fun getCacheDir(context: Context): File {
        val dir = File(context.cacheDir, CACHE_DIR)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun getCacheKey(videoPath: String): String {
        // The file name is the decimal hashCode of the path, which may be negative, plus .jpg. The
        // thumbnail URL is not part of the key, so a cached image is reused whatever URL is passed
        // later.
        return videoPath.hashCode().toString() + ".jpg"
    }

    private fun getCachedThumbnail(context: Context, videoPath: String): Bitmap? {
        return try {
            val file = File(getCacheDir(context), getCacheKey(videoPath))
            if (file.exists()) {
                // decodeFile returns null for a damaged or partial file, which getThumbnail treats
                // as a miss and then overwrites.
                BitmapFactory.decodeFile(file.absolutePath)
            } else null
        } catch (e: Exception) {
            null
        }
    }

    private fun saveThumbnailToCache(context: Context, videoPath: String, bitmap: Bitmap) {
        try {
            val file = File(getCacheDir(context), getCacheKey(videoPath))
            // use closes the stream even if compress throws. JPEG at quality 85 is lossy and has
            // no alpha channel, so cached previews lose transparency.
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
            }
        } catch (e: Exception) {
            Log.e("ThumbnailHelper", "Cache save error: ${e.message}")
        }
    }
}
