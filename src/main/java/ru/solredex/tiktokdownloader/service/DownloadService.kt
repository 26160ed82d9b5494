/*
 * Runs one download for each start request. startDownload puts the url, format and title into an
 * intent and starts the service in the foreground. onStartCommand shows a notification, launches
 * the download in a main-thread coroutine and stops the service when the download ends. Progress
 * reaches the UI through the static progress LiveData, which is shared by everything in the
 * process, and the notification is updated in step with it. onDestroy cancels the scope, which
 * also cancels the coroutine of any download that is still running.
 */
package ru.solredex.tiktokdownloader.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.solredex.tiktokdownloader.downloader.PythonDownloader

/**
 * Foreground service (dataSync) that downloads one video into the app's tiktokdownloader folder
 * and posts its progress, then the file path or the error, to [progress].
 */
class DownloadService : Service() {

    /**
     * percent runs from 0 to 100. A finished run carries filePath. A failed run carries error,
     * with percent 0 and an empty status.
     */
    data class Progress(
        val percent: Int,
        val status: String,
        val error: String? = null,
        val filePath: String? = null
    )

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_FORMAT = "format"
        private const val EXTRA_TITLE = "title"
        private const val CHANNEL_ID = "downloads"
        private const val NOTIFICATION_ID = 1

        /**
         * This is static, so it outlives each service instance and the UI can observe it before
         * the service starts. It keeps the last value until clearProgress sets it to null.
         */
        private val _progress = MutableLiveData<Progress?>()
        val progress: LiveData<Progress?> = _progress

        /**
         * Call this on the main thread, because it assigns value directly.
         */
        fun clearProgress() {
            _progress.value = null
        }

        fun startDownload(context: Context, url: String, format: String, title: String?) {
            val intent = Intent(context, DownloadService::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_FORMAT, format)
                .putExtra(EXTRA_TITLE, title)
            // On Android 8 and later this calls startForegroundService, and the service must then
            // call startForeground promptly, which onStartCommand does first.
            ContextCompat.startForegroundService(context, intent)
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A redelivered or empty start that has no url returns here, before the service enters the
        // foreground.
        val url = intent?.getStringExtra(EXTRA_URL) ?: return START_NOT_STICKY
        val format = intent.getStringExtra(EXTRA_FORMAT) ?: "best"
        // The title becomes the file name, $title.mp4, so the default gives video_<millis>.mp4.
        val title = intent.getStringExtra(EXTRA_TITLE) ?: "video_${System.currentTimeMillis()}"
        val notifications = getSystemService(NotificationManager::class.java)
        // Notification channels exist only from API 26. Creating the channel again on every start
        // is allowed; a channel with this id that already exists is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifications.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Загрузки", NotificationManager.IMPORTANCE_LOW)
            )
        }
        // The builder is kept and reused by the progress callback, which changes its text and bar
        // and builds it again. setOnlyAlertOnce stops the repeated updates from alerting again.
        // The bar is indeterminate until the first progress report.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setOnlyAlertOnce(true)
            .setProgress(100, 0, true)
        // The form that takes a service type exists from API 29, and the platform requires the
        // type to be one that is declared for this service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification.build())
        }

        // mkdirs creates the folder when it is missing. getExternalFilesDir(null) is app-specific
        // storage, so no storage permission is needed.
        val folder = File(getExternalFilesDir(null), "tiktokdownloader").apply { mkdirs() }
        scope.launch {
            try {
                val file = PythonDownloader(this@DownloadService)
                    .downloadVideoWithName(url, format, File(folder, "$title.mp4")) { p ->
                        _progress.postValue(Progress(p.percent, p.status))
                        notifications.notify(
                            NOTIFICATION_ID,
                            notification.setContentText(p.status).setProgress(100, p.percent, false).build()
                        )
                    }
                _progress.value = Progress(100, "✅ Готово! 100%", filePath = file.absolutePath)
            } catch (e: Exception) {
                // e.message can be null. In that case observers get a Progress that has neither
                // filePath nor error.
                _progress.value = Progress(0, "", error = e.message)
            } finally {
                // This runs on success and on failure. It removes the notification and stops only
                // for this startId, so a newer start request keeps the service alive.
                ServiceCompat.stopForeground(this@DownloadService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf(startId)
            }
        }
        // The service is not restarted after it is killed, so a lost download is not resumed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
