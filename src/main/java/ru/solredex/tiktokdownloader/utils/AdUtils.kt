/*
 * Builds identifying request headers from the device and app, and uses them on two HTTPS calls to
 * a banner service. createAdHeaders gathers device ID, platform, app name and version, and
 * setAdHeaders copies them onto a connection before it connects. loadBanner fetches one banner on
 * the IO dispatcher, parses the first entry into BannerData and hands it, or null on any miss or
 * error, to the callback on the Main dispatcher. trackAdEvent posts a banner id and event type and
 * returns whether the server answered 200.
 */
package ru.solredex.tiktokdownloader.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun createAdHeaders(context: Context): Map<String, String> {
    // A null ANDROID_ID becomes "unknown", so the header is never absent.
    val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
    var appName = try {
        // If the label has no resource id, the lookup throws and the fixed fallback name is used.
        context.getString(context.applicationInfo.labelRes)
    } catch (e: Exception) {
        "TikTokDownloader"
    }
    // Добавляем источник установки к названию
    val storeSource = "directapk"
    // storeSource is a constant here, so the name always gets the suffix, e.g. "MyApp-directapk".
    if (storeSource != "unknown7") {
        appName = "$appName-$storeSource"
    }
    val appVersion = try {
        // Both a null versionName and a lookup failure give "1.0".
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0"
    } catch (e: Exception) {
        "1.0"
    }
    // For example "android 13".
    val platform = "android ${Build.VERSION.RELEASE}"
    
    Log.d("AD_HEADERS", "AppName with source: $appName, StoreSource: $storeSource")
    
    return mapOf(
        "X-Device-ID" to deviceId,
        "X-Platform" to platform,
        "X-App-Name" to appName,
        "X-App-Version" to appVersion
    )
}

/**
 * Must run before the connection connects, because request properties cannot be set after that.
 */
fun HttpsURLConnection.setAdHeaders(context: Context) {
    createAdHeaders(context).forEach { (key, value) ->
        setRequestProperty(key, value)
    }
}

suspend fun loadBanner(context: Context, placement: String = "tiktok_downloader", callback: (BannerData?) -> Unit) {
    withContext(Dispatchers.IO) {
        var connection: HttpsURLConnection? = null
        try {
            val url = URL("https://banner-service.example/banners?placement=$placement&limit=1")
            connection = url.openConnection() as HttpsURLConnection
            connection.requestMethod = "GET"
            // Timeouts are in milliseconds; a timeout throws and ends in the catch with a null
            // callback.
            connection.connectTimeout = 3000
            connection.readTimeout = 3000
            connection.setAdHeaders(context)
            
            val responseCode = connection.responseCode
            Log.d("ADLOAD", "Response code: $responseCode, placement: $placement")
            
            // Any other code, including other 2xx, falls through to the null callback.
            if (responseCode == 200) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream, "UTF-8"))
                val builder = StringBuilder()
                var line: String?
                // Lines are joined without separators
                while (reader.readLine().also { line = it } != null) {
                    builder.append(line)
                }
                reader.close()
                val response = builder.toString()
                Log.d("ADLOAD", "Response: $response")
                // Malformed JSON throws here and is handled by the catch.
                val json = org.json.JSONObject(response)
                
                if (json.has("banners")) {
                    val bannersArray = json.getJSONArray("banners")
                    Log.d("ADLOAD", "Banners count: ${bannersArray.length()}")
                    
                    // An empty array falls through to the null callback.
                    if (bannersArray.length() > 0) {
                        // Only the first entry is used; the query asks for one.
                        val firstBanner = bannersArray.getJSONObject(0)
                        // A missing title, target_url, image_url or integer id throws and yields
                        // null; description alone may be missing.
                        val bannerData = BannerData(
                            title = firstBanner.getString("title"),
                            description = firstBanner.optString("description", ""),
                            targetUrl = firstBanner.getString("target_url"),
                            imageUrl = firstBanner.getString("image_url"),
                            bannerId = firstBanner.getInt("id")
                        )
                        Log.d("ADLOAD", "Banner loaded: ${bannerData.title}")
                        // The callback runs on the Main dispatcher, so it may touch the UI.
                        withContext(Dispatchers.Main) {
                            callback(bannerData)
                        }
                        // Leaves the block so the success path skips the null callback below.
                        return@withContext
                    }
                } else {
                    Log.d("ADLOAD", "No 'banners' field in response")
                }
            }
            Log.d("ADLOAD", "No banner received for placement: $placement")
            withContext(Dispatchers.Main) {
                callback(null)
            }
        } catch (e: Exception) {
            Log.e("ADLOAD", "Error loading ad: ${e.message}", e)
            withContext(Dispatchers.Main) {
                callback(null)
            }
        } finally {
            // Disconnecting also closes the reader's stream, which the catch may leave open.
            connection?.disconnect()
        }
    }
}

suspend fun trackAdEvent(context: Context, bannerId: Int, eventType: String): Boolean {
    return withContext(Dispatchers.IO) {
        var connection: HttpsURLConnection? = null
        try {
            val url = URL("https://banner-service.example/track")
            connection = url.openConnection() as HttpsURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setAdHeaders(context)
            connection.connectTimeout = 3000
            connection.readTimeout = 3000
            // Required before writing a request body.
            connection.doOutput = true
            
            val json = org.json.JSONObject()
            json.put("banner_id", bannerId)
            json.put("event_type", eventType)
            
            // Opening the output stream connects, so headers and timeouts are set above it.
            val outputStream = connection.outputStream
            outputStream.write(json.toString().toByteArray(Charsets.UTF_8))
            outputStream.flush()
            outputStream.close()
            
            val responseCode = connection.responseCode
            Log.d("AD_TRACK", "Track event sent: $eventType, response: $responseCode")
            // Only exactly 200 counts as success.
            return@withContext responseCode == 200
        } catch (e: Exception) {
            Log.e("AD_TRACK", "Error tracking event: ${e.message}")
            // Every failure, including timeouts, is reported as false rather than thrown.
            return@withContext false
        } finally {
            connection?.disconnect()
        }
    }
}
