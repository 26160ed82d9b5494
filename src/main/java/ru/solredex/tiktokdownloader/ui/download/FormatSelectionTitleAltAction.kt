/*
 * Looks up the video title and hands it to the fragment's download service.
 */
package ru.solredex.tiktokdownloader.ui.download

import kotlinx.coroutines.CoroutineScope

class FormatSelectionTitleAltAction(
    private val fragment: DownloadFragment,
    private val url: String
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val videoTitle = fragment.downloader.getVideoTitle(url)
            fragment.startDownloadWithService(videoTitle)
        } catch (e: Exception) {
            // Any exception from the title lookup or the first start attempt falls back to
            // starting with a null title.
            fragment.startDownloadWithService(null)
        }
    }
}
