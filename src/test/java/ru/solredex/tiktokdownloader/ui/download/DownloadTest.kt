/*
 * End-to-end tests of the download screen against a local TikTokServer that the whole class
 * shares. They cover taking a shared link, picking a quality from the dialog, running the service
 * the app asks for, showing the result and opening the file. They also cover the
 * foreground-service permission request, rotation while formats load, rejected links, a failed
 * download, PythonDownloader's parsing of answers, and cancelling a running download.
 */
package ru.solredex.tiktokdownloader.ui.download

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.solredex.tiktokdownloader.MainActivity
import ru.solredex.tiktokdownloader.R
import ru.solredex.tiktokdownloader.closeApps
import ru.solredex.tiktokdownloader.downloader.PythonDownloader
import ru.solredex.tiktokdownloader.launchApp
import ru.solredex.tiktokdownloader.service.DownloadService
import ru.solredex.tiktokdownloader.startApp
import ru.solredex.tiktokdownloader.waitUntil
import stubs.TikTokServer

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    companion object {
        /**
         * One server for all the tests; startServer sets it before any test runs.
         */
        private lateinit var server: TikTokServer

        @BeforeClass @JvmStatic
        fun startServer() { server = TikTokServer() }

        @AfterClass @JvmStatic
        fun stopServer() = server.close()
    }

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun close() = closeApps()

    /**
     * Reads a TextView's current text as a String for comparisons.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Types the link and taps Download. */
    private fun MainActivity.download(url: String) {
        findViewById<TextView>(R.id.etUrl).text = url
        findViewById<Button>(R.id.btnDownload).performClick()
    }

    /** Runs the service that the app asked the system to start, as the system would. */
    private fun runStartedService() {
        // Robolectric records startService calls without running them, so the test builds the
        // service from the recorded intent and starts it with startId 1.
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        Robolectric.buildService(DownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    @Test
    fun downloadsThePickedQualityAndOpensTheFile() {
        // Passes the link the way a share does, so it must show up in etUrl.
        val activity = launchApp(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, server.videoUrl()))
        assertEquals(server.videoUrl(), activity.text(R.id.etUrl))
        activity.findViewById<Button>(R.id.btnDownload).performClick()

        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // The dialog lists the server's qualities, highest first, so item 1 is 240p.
        assertEquals(listOf("480p", "240p"), dialog.items.map { it.toString() })
        dialog.clickOnItem(1)
        runStartedService()

        waitUntil { activity.text(R.id.tvStatus) == "✅ Видео успешно загружено" }
        // progress is the service's static LiveData; it still holds the finished state with
        // filePath.
        val file = File(DownloadService.progress.value!!.filePath!!)
        // The file must be in the service's tiktokdownloader folder.
        assertEquals("tiktokdownloader", file.parentFile!!.name)
        // Equal bytes show that the 240p variant was downloaded, not the 480p one.
        assertTrue(server.video(240).readBytes().contentEquals(file.readBytes()))
        assertTrue(activity.text(R.id.tvFileInfo).startsWith("Файл: ${file.name}\nРазмер: "))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutVideoActions).visibility)

        activity.findViewById<Button>(R.id.btnOpenVideo).performClick()
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals("video/mp4", viewer.type)
        // The viewer gets a content URI under the app's file provider, with the file name as the
        // last segment, instead of a file path.
        assertEquals("content://ru.solredex.tiktokdownloader.fileprovider/videos/${file.name}", viewer.data.toString())
    }

    @Test
    fun titleSurvivesTheForegroundServicePermissionRequest() {
        val activity = launchApp()
        // With this permission denied, the app has to request it first, and the test expects no
        // service to start until then.
        shadowOf(app).denyPermissions("android.permission.FOREGROUND_SERVICE_DATA_SYNC")
        activity.download(server.videoUrl("77"))
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        waitUntil { shadowOf(activity).lastRequestedPermission != null }
        // Nothing may start while the permission request is still pending.
        assertNull(shadowOf(app).peekNextStartedService())

        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // Delivers the grant the way the system would after the user accepts.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        val title = shadowOf(app).nextStartedService.getStringExtra("title")
        // The title fetched before the permission request must still reach the service, starting
        // with the prefix the server gives for video 77.
        assertTrue("$title", title!!.startsWith("Stand-in_video_77_"))
    }

    @Test
    fun rotatingWhileFormatsLoadThenDismissingTheDialogLeavesTheScreenUsable() {
        // Collects exceptions thrown on this thread instead of letting them end the run, so a
        // crash after rotation shows up in the assertion below.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.currentThread().uncaughtExceptionHandler
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        val controller = startApp()
        controller.get().download(server.videoUrl())
        // Recreates the activity while the first request for formats is still pending. A crash
        // when that old request finishes would land in the handler above.
        controller.recreate()
        val activity = controller.get()
        activity.download(server.videoUrl())
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        // cancel dismisses the dialog as the back key would, without choosing a quality.
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        // The old handler is restored before the assertions, so a failing assertion does not leave
        // this one in place.
        Thread.currentThread().uncaughtExceptionHandler = handler
        assertEquals(emptyList<Throwable>(), crashes)
        // After the cancel, both buttons must be enabled again and the bar must no longer spin.
        assertTrue(activity.findViewById<Button>(R.id.btnDownload).isEnabled)
        assertTrue(activity.findViewById<Button>(R.id.btnPaste).isEnabled)
        assertFalse(activity.findViewById<ProgressBar>(R.id.progressBar).isIndeterminate)
    }

    @Test
    fun rejectsEmptyAndNonTikTokLinks() {
        val activity = launchApp()
        // A link of only spaces counts as empty.
        activity.download("  ")
        assertEquals("Введите ссылку на видео", activity.text(R.id.tvStatus))
        activity.download("https://youtube.com/watch?v=1")
        // startsWith is used because the message goes on after this text.
        assertTrue(activity.text(R.id.tvStatus).startsWith("❌ Поддерживаются только ссылки TikTok!"))
        // Rejected links must never start the service.
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun failedDownloadShowsTheErrorAndEnablesTheButtons() {
        val activity = launchApp()
        // A path the server does not serve, shaped so that the link check accepts it, makes the
        // download fail inside the service.
        activity.download("${server.baseUrl}/www.tiktok.com/missing")
        runStartedService()
        // The error is shown with the Ошибка: prefix, and both buttons must be enabled again.
        waitUntil { activity.text(R.id.tvStatus).startsWith("Ошибка: ") }
        assertTrue(activity.findViewById<Button>(R.id.btnDownload).isEnabled)
        assertTrue(activity.findViewById<Button>(R.id.btnPaste).isEnabled)
    }

    @Test
    fun pythonDownloaderParsesTheModulesAnswers() = runBlocking {
        val downloader = PythonDownloader(app)
        val formats = downloader.getVideoFormats(server.videoUrl())
        assertEquals(listOf("480", "240"), formats.map { it.height })
        // Each format must have audio and a specifier equal to its id.
        assertTrue(formats.all { it.hasAudio && it.formatSpecifier == it.formatId })

        val title = downloader.getVideoTitle(server.videoUrl("42"))
        assertTrue(title, title.startsWith("Stand-in_video_42_"))
        // The title becomes the file name, so it must contain no spaces and none of the characters
        // that are forbidden in file names.
        assertFalse(title, title.any { it in "\\/:*?\"<>| " })

        assertEquals("${server.baseUrl}/thumb.jpg", downloader.getVideoThumbnailUrl(server.videoUrl()))
        // A video from the user nothumb must give a null thumbnail.
        assertNull(downloader.getVideoThumbnailUrl(server.videoUrl(user = "nothumb")))
    }

    @Test
    fun cancelDownloadStopsARunningDownload() = runBlocking {
        val downloader = PythonDownloader(app)
        val output = File(app.filesDir, "cancelled.mp4")
        // The latch opens on the first progress report with downloaded bytes, so the cancel hits a
        // download that is already under way.
        val started = CountDownLatch(1)
        // started.await blocks runBlocking's only thread, so the download must run on IO or the
        // test would hang. runCatching keeps the exception as the result.
        val download = async(kotlinx.coroutines.Dispatchers.IO) {
            runCatching { downloader.downloadVideoWithName(server.videoUrl(), "480p", output) { if (it.downloadedBytes > 0) started.countDown() } }
        }
        started.await()
        downloader.cancelDownload()
        val result = download.await()
        // Cancelling must surface as DownloadException and leave no partial file behind.
        assertTrue(result.exceptionOrNull() is PythonDownloader.DownloadException)
        assertFalse(output.exists())
    }
}
