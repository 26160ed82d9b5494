// Stand-in for the tracking server of ru.solredex.track, which can't be had: a local HTTP server
// (TrackConfig.baseUrl = baseUrl) that registers a device (POST /register gives an app id and an
// HMAC secret), checks each batch's X-Signature against that secret, keeps the events and answers
// an EventsResponse. A test sets status to have POST /events answer that status instead.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class TrackingServer : AutoCloseable {
    val events = CopyOnWriteArrayList<JsonObject>()
    val batches = CopyOnWriteArrayList<String>()

    @Volatile
    var status: Int? = null
    private val secrets = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        server.createContext("/", ::handle)
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        when (exchange.requestURI.path) {
            "/register" -> {
                val appId = "app-${secrets.size + 1}"
                val secret = UUID.randomUUID().toString()
                secrets[appId] = secret
                send(exchange, 200, """{"app_id":"$appId","hmac_secret":"$secret"}""")
            }
            "/events" -> {
                val secret = secrets[exchange.requestHeaders.getFirst("X-App-Id")]
                val signature = secret?.let {
                    Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(it.toByteArray(), "HmacSHA256")) }
                        .doFinal(body).joinToString("") { b -> "%02x".format(b) }
                }
                batches += body.toString(Charsets.UTF_8)
                when {
                    signature == null || signature != exchange.requestHeaders.getFirst("X-Signature") ->
                        send(exchange, 401, """{"error":"bad signature"}""")
                    status != null -> send(exchange, status!!, """{"error":"status $status"}""")
                    else -> {
                        val received = Json.parseToJsonElement(body.toString(Charsets.UTF_8)).jsonObject["events"]!!.jsonArray
                        received.forEach { events += it.jsonObject }
                        send(exchange, 200, """{"received":${received.size},"duplicates":0,"server_ts":${System.currentTimeMillis() / 1000}}""")
                    }
                }
            }
            else -> send(exchange, 404, "{}")
        }
    }

    private fun send(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
