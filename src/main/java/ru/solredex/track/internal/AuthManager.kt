/*
 * Keeps the install's identity in a private SharedPreferences file: a device id made locally, plus
 * the app id and HMAC secret from POST {baseUrl}/register. register sends the device id, app
 * version, OS version and model as JSON and saves both returned values in one edit. After that,
 * isRegistered is true and later calls skip the request.
 */
package ru.solredex.track.internal

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.solredex.track.TrackConfig
import ru.solredex.track.TrackKit

/**
 * Keeps this install's device id, and the app id and HMAC secret that the tracking server gives
 * it once, at registration.
 */
internal class AuthManager(context: Context, private val config: TrackConfig) {
    /**
     * Clearing the app's data removes this file, which resets both the device id and the
     * registration.
     */
    private val prefs = context.getSharedPreferences("track_auth", Context.MODE_PRIVATE)

    /**
     * The serial names map fields to snake_case keys:
     * {"device_id":…,"app_version":…,"os_version":…,"model":…}.
     */
    @Serializable
    private data class RegisterRequest(
        @SerialName("device_id") val deviceId: String,
        @SerialName("app_version") val appVersion: String,
        @SerialName("os_version") val osVersion: String,
        val model: String
    )

    @Serializable
    private data class RegisterResponse(
        @SerialName("app_id") val appId: String,
        @SerialName("hmac_secret") val hmacSecret: String
    )

    /**
     * Synchronized, so two first calls cannot each create and store a different id. apply writes
     * to disk later but updates the in-memory prefs at once, so the next read sees the id.
     */
    @Synchronized
    fun getDeviceId(): String = prefs.getString(KEY_DEVICE_ID, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }

    fun getAppId(): String? = prefs.getString(KEY_APP_ID, null)

    fun getHmacSecret(): String? = prefs.getString(KEY_HMAC_SECRET, null)

    /**
     * Both values are written in the same edit, so they appear together.
     */
    fun isRegistered(): Boolean = getAppId() != null && getHmacSecret() != null

    /** Registers this install unless it already is; a failure is logged and tried at the next init. */
    suspend fun register() = withContext(Dispatchers.IO) {
        // Once registered, the install is never registered again, even after the app version
        // changes.
        if (isRegistered()) return@withContext
        try {
            val body = TrackKit.json.encodeToString(
                RegisterRequest.serializer(),
                RegisterRequest(getDeviceId(), config.appVersion, DeviceInfo.osVersion, DeviceInfo.deviceModel)
            )
            // baseUrl is joined with a slash, so a trailing slash in it would give a double slash
            // in the path.
            val connection = URL("${config.baseUrl}/register").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
            // Only exactly 200 counts as success. Any other code, including other 2xx codes,
            // leaves the install unregistered until the next init.
            if (connection.responseCode != 200) {
                Log.e("TrackKit", "Registration failed: HTTP ${connection.responseCode}")
                return@withContext
            }
            // An answer without app_id or hmac_secret throws while decoding and goes to the catch,
            // so nothing is saved.
            val answer = TrackKit.json.decodeFromString(
                RegisterResponse.serializer(), connection.inputStream.bufferedReader().use { it.readText() }
            )
            prefs.edit().putString(KEY_APP_ID, answer.appId).putString(KEY_HMAC_SECRET, answer.hmacSecret).apply()
            TrackKit.log(config, "Registered as ${answer.appId}")
        } catch (e: Exception) {
            Log.e("TrackKit", "Registration failed: ${e.message}")
        }
    }

    private companion object {
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_APP_ID = "app_id"
        const val KEY_HMAC_SECRET = "hmac_secret"
    }
}
