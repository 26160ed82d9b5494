/*
 * Fetches the video title for the URL, then starts the fragment's download service with it; if
 * fetching throws, the download still starts without a title.
 */
package ru.solredex.tiktokdownloader.ui.download

import kotlinx.coroutines.CoroutineScope

class FormatSelectionTitleAction(
    private val fragment: DownloadFragment,
    private val url: String
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val videoTitle = fragment.downloader.getVideoTitle(url)
            fragment.startDownloadWithService(videoTitle)
        } catch (e: Exception) {
            // A null title is passed rather than aborting, so a failed title lookup never stops
            // the download.
            fragment.startDownloadWithService(null)
        }
    }
}
