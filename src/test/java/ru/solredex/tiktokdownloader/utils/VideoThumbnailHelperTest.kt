/*
 * Tests VideoThumbnailHelper.getThumbnail in two cases. In the first, the thumbnail is downloaded
 * from a URL on a local server and cached. In the second, a frame is taken from the video through
 * Robolectric's ShadowMediaMetadataRetriever. Native graphics mode gives real bitmaps, so the
 * tests can check sizes and pixel colours. Each call also records the loading flags it reports,
 * and the test checks the order of those flags.
 */
package ru.solredex.tiktokdownloader.utils

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import ru.solredex.tiktokdownloader.waitUntil
import stubs.TikTokServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
class VideoThumbnailHelperTest {
    private val app = RuntimeEnvironment.getApplication()

    /** getThumbnail reports loading on the main thread, so the test thread runs its looper meanwhile. */
    private fun thumbnail(videoPath: String, url: String? = null, loading: MutableList<Boolean> = mutableListOf()): Bitmap? {
        // getCompleted is only valid after completion and rethrows any exception from
        // getThumbnail. That is why the test waits on isCompleted first.
        val result = GlobalScope.async { VideoThumbnailHelper.getThumbnail(app, videoPath, url) { loading += it } }
        waitUntil { result.isCompleted }
        return result.getCompleted()
    }

    /**
     * The cache key is the path's String.hashCode, not the URL. A later call for the same path
     * with a different URL therefore still finds this file.
     */
    private fun cached(videoPath: String) = File(app.cacheDir, "thumbnails/${videoPath.hashCode()}.jpg")

    @Test
    fun downloadsTheThumbnailUrlAndCachesIt() {
        TikTokServer().use { server ->
            val loading = mutableListOf<Boolean>()
            val thumbnail = thumbnail("/v/a.mp4", "${server.baseUrl}/thumb.jpg", loading)
            // The poster the server serves is 270x480, so the helper is expected to return it
            // resized to 200x200.
            assertEquals(200, thumbnail!!.width)
            assertEquals(200, thumbnail.height)
            // A download reports only false, never true, unlike the frame case below.
            assertEquals(listOf(false), loading)
            assertTrue(cached("/v/a.mp4").exists())
        }
        // The server is gone: the cached thumbnail comes first.
        val again = thumbnail("/v/a.mp4", "http://localhost:1/none.jpg")
        assertEquals(200, again!!.width)
    }

    @Test
    fun takesAFrameFromTheVideoWithoutAUrl() {
        val frame = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // The shadow returns this frame only for a request at 1,000,000 µs (one second) scaled to
        // 200x200. The helper must ask for exactly that.
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource("/v/b.mp4"), 1_000_000L, 200, 200, frame)
        val loading = mutableListOf<Boolean>()
        val thumbnail = thumbnail("/v/b.mp4", loading = loading)
        assertEquals(Color.RED, thumbnail!!.getPixel(10, 10))
        assertEquals(listOf(true, false), loading)
        assertTrue(cached("/v/b.mp4").exists())
        // No URL and no frame registered for this path, so the helper gives null.
        assertNull(thumbnail("/v/none.mp4"))
    }
}
