// Stand-in for TikTok's servers, which can't be reached here: a local HTTP server with a video page
// at /www.tiktok.com/@<user>/video/<id> (a title, a poster thumbnail, and one short video in two
// heights that Debian's ffmpeg makes at start), read by yt-dlp as it reads any page with a video.
// The user "nothumb" gets a page without a thumbnail. Run: mvn -q compile exec:java -Dexec.mainClass=stubs.TikTokServerKt
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.Executors

class TikTokServer(port: Int = 0) : AutoCloseable {
    val heights = listOf(480, 240)
    private val dir: File = Files.createTempDirectory("tiktok").toFile()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        for (height in heights) {
            ffmpeg("-f", "lavfi", "-i", "testsrc=duration=2:size=${height * 9 / 16 / 2 * 2}x$height:rate=15",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", "$dir/$height.mp4")
        }
        ffmpeg("-f", "lavfi", "-i", "color=c=0x2255aa:s=270x480", "-frames:v", "1", "$dir/thumb.jpg")
        server.createContext("/", ::handle)
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun videoUrl(id: String = "7301234567890123456", user: String = "user") = "$baseUrl/www.tiktok.com/@$user/video/$id"

    /** The file served for a height, to compare a download with. */
    fun video(height: Int) = File(dir, "$height.mp4")

    fun title(id: String) = "Stand-in: \"video\" <$id> | a/b\\c*d?"

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val page = Regex("/www\\.tiktok\\.com/@([\\w.-]+)/video/(\\d+)").matchEntire(path)
        when {
            page != null -> {
                val (user, id) = page.destructured
                val title = title(id).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")
                val poster = if (user == "nothumb") "" else " poster=\"$baseUrl/thumb.jpg\""
                val sources = heights.joinToString("") {
                    "<source src=\"$baseUrl/video/$it.mp4\" type=\"video/mp4\" label=\"${it}p\" height=\"$it\">"
                }
                send(exchange, "text/html; charset=utf-8",
                    "<!DOCTYPE html><html><head><title>$title</title></head><body><video controls$poster>$sources</video></body></html>".toByteArray())
            }
            path == "/thumb.jpg" -> send(exchange, "image/jpeg", File(dir, "thumb.jpg").readBytes())
            path.matches(Regex("/video/\\d+\\.mp4")) && File(dir, path.removePrefix("/video/")).exists() ->
                send(exchange, "video/mp4", File(dir, path.removePrefix("/video/")).readBytes(), throttle = true)
            else -> exchange.sendResponseHeaders(404, -1).also { exchange.close() }
        }
    }

    /** A video goes out in small pieces, as from a real server, so that a download can be seen and cancelled. */
    private fun send(exchange: HttpExchange, type: String, body: ByteArray, throttle: Boolean = false) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, if (exchange.requestMethod == "HEAD") -1 else body.size.toLong())
        exchange.responseBody.use { out ->
            if (exchange.requestMethod == "HEAD") return
            for (start in body.indices step 4096) {
                out.write(body, start, minOf(4096, body.size - start))
                out.flush()
                if (throttle) Thread.sleep(10)
            }
        }
    }

    private fun ffmpeg(vararg args: String) {
        val process = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "ffmpeg failed: $output" }
    }

    override fun close() {
        server.stop(0)
        dir.deleteRecursively()
    }
}

fun main(args: Array<String>) {
    val server = TikTokServer(args.firstOrNull()?.toInt() ?: 8000)
    println("TikTok stand-in: ${server.videoUrl()}")
}
