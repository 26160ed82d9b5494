/*
 * Turns stored events into one JSON batch, signs it and posts it. The outcome comes back as an
 * UploadResult for the caller to branch on: Success with the server's received count, ClientError
 * with code and body for 4xx, ServerError for any other code, and NetworkError for anything thrown
 * during the request.
 */
package ru.solredex.track.internal

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.solredex.track.TrackKit

/**
 * Sealed, so a when over the result must cover all four cases.
 */
internal sealed class UploadResult {
    data class Success(val received: Int) : UploadResult()
    data class ClientError(val code: Int, val body: String) : UploadResult()
    data class ServerError(val code: Int) : UploadResult()
    data class NetworkError(val cause: Exception) : UploadResult()
}

/**
 * Sends one batch to POST {baseUrl}/events, signed with the install's HMAC secret: X-Signature
 * is the hex HMAC-SHA256 of the body.
 */
internal class Uploader(
    private val baseUrl: String,
    private val appId: String,
    private val hmacSecret: String,
    private val appVersion: String,
    private val debugLogging: Boolean
) {
    suspend fun upload(events: List<EventEntity>, deviceId: String): UploadResult = withContext(Dispatchers.IO) {
        // Mapping and encoding run before the try, so a propsJson that fails to decode throws to
        // the caller rather than returning NetworkError.
        val batch = EventsBatch(events.map {
            EventDto(
                event = it.eventType,
                deviceId = deviceId,
                ts = it.ts,
                sessionId = it.sessionId,
                appVersion = it.appVersion,
                osVersion = it.osVersion,
                locale = it.locale,
                model = it.model,
                props = TrackKit.json.decodeFromString(TrackKit.propsSerializer, it.propsJson)
            )
        })
        // The body is encoded once, so the signed bytes and the sent bytes are the same array.
        // Encoding it again could change the bytes and break the signature.
        val body = TrackKit.json.encodeToString(EventsBatch.serializer(), batch).toByteArray()
        try {
            val mac = Mac.getInstance("HmacSHA256")
            // The key is the secret string's bytes in the default charset, which is UTF-8 on
            // Android.
            mac.init(SecretKeySpec(hmacSecret.toByteArray(), "HmacSHA256"))
            val connection = URL("$baseUrl/events").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("X-App-Id", appId)
            connection.setRequestProperty("X-App-Version", appVersion)
            // Each byte becomes two lowercase hex digits, so the 32-byte HMAC-SHA256 gives 64
            // characters. A negative byte is formatted unsigned, so -1 gives ff.
            connection.setRequestProperty("X-Signature", mac.doFinal(body).joinToString("") { "%02x".format(it) })
            // Headers are set before the body is written, because writing starts the request.
            connection.outputStream.use { it.write(body) }
            val code = connection.responseCode
            if (debugLogging) Log.d("TrackUploader", "POST /events: HTTP $code")
            // For 2xx the received count is read from the body. A 2xx answer whose body does not
            // parse throws and ends up as NetworkError.
            when (code) {
                in 200..299 -> UploadResult.Success(
                    TrackKit.json.decodeFromString(
                        EventsResponse.serializer(), connection.inputStream.bufferedReader().use { it.readText() }
                    ).received
                )
                in 400..499 -> UploadResult.ClientError(
                    code, connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                )
                else -> UploadResult.ServerError(code)
            }
        } catch (e: Exception) {
            // This also catches JSON errors on a 2xx answer, not only connection failures.
            UploadResult.NetworkError(e)
        }
    }
}
