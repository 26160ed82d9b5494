/*
 * Holds the download screen's observable state as LiveData: progress, status text, a downloading
 * flag, the finished file path and a saved URL. The methods write with .value, so callers must run
 * them on the main thread, while the UI observes the read-only views.
 */
package ru.solredex.tiktokdownloader.ui.download

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class DownloadViewModel : ViewModel() {

    private val _progressPercent = MutableLiveData(0)
    val progressPercent: LiveData<Int> = _progressPercent

    private val _progressStatus = MutableLiveData("")
    val progressStatus: LiveData<String> = _progressStatus

    private val _isDownloading = MutableLiveData(false)
    val isDownloading: LiveData<Boolean> = _isDownloading

    private val _videoPath = MutableLiveData<String?>(null)
    val videoPath: LiveData<String?> = _videoPath

    private val _savedUrl = MutableLiveData("")
    val savedUrl: LiveData<String> = _savedUrl

    /**
     * Only a percent strictly between 0 and 100 sets the downloading flag, so updateProgress(100,
     * s) or updateProgress(0, s) leave it unchanged.
     */
    fun updateProgress(percent: Int, status: String) {
        _progressPercent.value = percent
        _progressStatus.value = status
        if (percent > 0 && percent < 100) {
            _isDownloading.value = true
        }
    }

    fun setDownloadComplete(filePath: String) {
        _progressPercent.value = 100
        _progressStatus.value = "✅ Видео успешно загружено"
        _isDownloading.value = false
        _videoPath.value = filePath
    }

    /**
     * Percent and video path are left untouched, so the progress keeps its last value.
     */
    fun setError(error: String) {
        _progressStatus.value = error
        _isDownloading.value = false
    }

    fun reset() {
        _progressPercent.value = 0
        _progressStatus.value = ""
        _isDownloading.value = false
        _videoPath.value = null
    }

    fun setDownloading(active: Boolean) {
        _isDownloading.value = active
    }

    fun saveUrl(url: String) {
        _savedUrl.value = url
    }

    fun currentSavedUrl(): String = _savedUrl.value.orEmpty()

    fun clearSavedUrl() {
        _savedUrl.value = ""
    }
}
