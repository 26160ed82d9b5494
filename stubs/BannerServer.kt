// Stand-in for the banner service, an ad service that is not rebuilt: it answers at
// https://banner-service.example (stubs/hosts points that name at this machine, see pom.xml's
// stub.jvm.args) with the certificate that the build makes in target/stubs/banner-service.p12,
// which is also the app JVM's trust store. GET /banners gives the one banner it was started with
// (or none), GET /banner.png its placeholder image, and POST /track answers 200 and keeps what it
// received. Run (as root, for port 443): mvn -q compile exec:java -Dexec.mainClass=stubs.BannerServerKt
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class BannerServer(private val banner: Banner?, port: Int = 443) : AutoCloseable {

    data class Banner(val id: Int, val title: String, val description: String, val targetUrl: String)

    /** A POST /track as received: its headers (first value each) and its body. */
    data class Tracked(val headers: Map<String, String>, val body: String)

    val tracked = CopyOnWriteArrayList<Tracked>()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        val keyStore = KeyStore.getInstance("PKCS12")
        val password = System.getProperty("javax.net.ssl.trustStorePassword", "stand-in").toCharArray()
        File(System.getProperty("javax.net.ssl.trustStore", "target/stubs/banner-service.p12")).inputStream().use {
            keyStore.load(it, password)
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/", ::handle)
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        when (exchange.requestURI.path) {
            "/banners" -> send(exchange, "application/json", (banner?.let {
                """{"banners":[{"id":${it.id},"title":"${it.title}","description":"${it.description}",""" +
                    """"target_url":"${it.targetUrl}","image_url":"https://banner-service.example/banner.png"}]}"""
            } ?: """{"banners":[]}""").toByteArray())
            "/banner.png" -> send(exchange, "image/png", BannerServer::class.java.classLoader.getResource("banner.png")!!.readBytes())
            "/track" -> {
                tracked += Tracked(exchange.requestHeaders.mapValues { it.value.first() }, body)
                send(exchange, "application/json", """{"ok":true}""".toByteArray())
            }
            else -> exchange.sendResponseHeaders(404, -1).also { exchange.close() }
        }
    }

    private fun send(exchange: HttpExchange, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    val banner = if ("--none" in args) null else BannerServer.Banner(
        7, "Облачное хранилище", "1 ТБ для ваших видео", "https://example.com/offer"
    )
    BannerServer(banner)
    println("Banner stand-in at https://banner-service.example, serving ${banner ?: "no banner"}")
}
