/*
 * Downloads an ad banner image over HTTPS, decodes it into a bitmap and, on the main thread,
 * either shows it and records the banner id or hides the ad. Network and decoding run on whichever
 * dispatcher the caller launches this on, and only view and preference updates switch to Main. Any
 * failure hides the ad.
 */
package ru.solredex.tiktokdownloader.ui.download

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadAdImageAction(
    private val imageUrl: String,
    private val fragment: DownloadFragment,
    private val bannerId: Int
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        var connection: HttpsURLConnection? = null
        try {
            val url = URL(imageUrl)
            // A non-HTTPS URL makes this cast throw, which lands in the catch and hides the ad.
            connection = url.openConnection() as HttpsURLConnection
            connection.doInput = true
            // Either timeout throws after 5 seconds and is handled like any other failure.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            val inputStream = connection.inputStream
            // The decoder returns null instead of throwing on unreadable data, hence the null
            // branch below.
            val bitmap: Bitmap? = BitmapFactory.decodeStream(inputStream)

            withContext(Dispatchers.Main) {
                if (bitmap != null) {
                    fragment.adImage.setImageBitmap(bitmap)
                    val prefs = fragment.requireContext().getSharedPreferences("ads", Context.MODE_PRIVATE)
                    // Written only after the image has been set, so the id always names a banner
                    // that decoded.
                    prefs.edit().putInt("last_banner_id", bannerId).apply()
                    fragment.showAdCompletely()
                } else {
                    fragment.hideAdCompletely()
                }
            }

            // Reached only on success.
            inputStream.close()
        } catch (e: Exception) {
            Log.e("DownloadFragment", "Error loading ad image: ${e.message}")
            withContext(Dispatchers.Main) {
                fragment.hideAdCompletely()
            }
        } finally {
            // Disconnecting also closes the stream when the catch was reached after it opened.
            connection?.disconnect()
            // The loading indicator is hidden whatever the outcome
            withContext(Dispatchers.Main) {
                fragment.hideAdLoadingProgress()
            }
        }
    }
}
