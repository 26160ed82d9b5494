// Stand-in for FFmpegKit, native Android code that is not served: it hands each run to Debian's
// ffmpeg with the arguments as given, feeds every line that ffmpeg logs to the session's log
// callback as it comes, and keeps the return code and the whole output on the session; cancel
// stops the session's ffmpeg.
package com.arthenica.ffmpegkit

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * This Log carries only the message, while FFmpegKit's Log also gives the session id and the log
 * level.
 */
class Log(val message: String?)

/**
 * Nothing here ever builds a Statistics, and executeWithArgumentsAsync ignores its
 * statisticsCallback. FFmpegKit, by contrast, fills Statistics with figures such as time, size and
 * bitrate and passes them to that callback while a session runs.
 */
class Statistics

fun interface LogCallback {
    fun apply(log: Log)
}

fun interface StatisticsCallback {
    fun apply(statistics: Statistics)
}

fun interface FFmpegSessionCompleteCallback {
    fun apply(session: FFmpegSession)
}

class ReturnCode(val value: Int) {
    companion object {
        @JvmStatic
        fun isSuccess(returnCode: ReturnCode?): Boolean = returnCode?.value == 0
    }
}

class FFmpegSession internal constructor(private val arguments: Array<String>, private val logCallback: LogCallback?) {
    val sessionId: Long = ids.incrementAndGet()
    @Volatile
    private var process: Process? = null
    @Volatile
    private var cancelled = false

    var returnCode: ReturnCode? = null
        private set
    var output: String? = null
        private set
    var failStackTrace: String? = null
        private set

    internal fun run() {
        val all = StringBuilder()
        try {
            val process = ProcessBuilder(listOf("ffmpeg") + arguments)
                .redirectErrorStream(true)
                .redirectInput(File("/dev/null"))
                .start()
            this.process = process
            if (cancelled) process.destroy()
            val line = StringBuilder()
            // ffmpeg ends its time= status lines with \r, the others with \n.
            process.inputStream.reader().forEachChar { c ->
                all.append(c)
                if (c == '\n' || c == '\r') {
                    if (line.isNotEmpty()) log(line.toString())
                    line.setLength(0)
                } else line.append(c)
            }
            if (line.isNotEmpty()) log(line.toString())
            returnCode = ReturnCode(process.waitFor())
        } catch (e: Exception) {
            failStackTrace = e.stackTraceToString()
        }
        output = all.toString()
    }

    internal fun cancel() {
        cancelled = true
        process?.destroy()
    }

    private fun log(message: String) {
        logCallback?.apply(Log(message))
    }

    private inline fun java.io.Reader.forEachChar(action: (Char) -> Unit) {
        while (true) {
            val c = read()
            if (c < 0) return
            action(c.toChar())
        }
    }

    private companion object {
        val ids = AtomicLong()
    }
}

object FFmpegKit {
    private val sessions = ConcurrentHashMap<Long, FFmpegSession>()

    @JvmStatic
    fun executeWithArguments(arguments: Array<String>): FFmpegSession =
        FFmpegSession(arguments, null).also { it.run() }

    @JvmStatic
    fun executeWithArgumentsAsync(
        arguments: Array<String>,
        completeCallback: FFmpegSessionCompleteCallback,
        logCallback: LogCallback,
        statisticsCallback: StatisticsCallback
    ): FFmpegSession {
        val session = FFmpegSession(arguments, logCallback)
        sessions[session.sessionId] = session
        thread(name = "ffmpeg") {
            session.run()
            sessions.remove(session.sessionId)
            completeCallback.apply(session)
        }
        return session
    }

    @JvmStatic
    fun cancel(sessionId: Long) {
        sessions[sessionId]?.cancel()
    }
}

object FFmpegKitConfig {
    /** Splits a command line into arguments; single or double quotes keep spaces in one argument. */
    @JvmStatic
    fun parseArguments(command: String): Array<String> {
        val arguments = mutableListOf<String>()
        val current = StringBuilder()
        var quote: Char? = null
        var inArgument = false
        for (c in command) {
            when {
                quote != null && c == quote -> quote = null
                quote == null && (c == '"' || c == '\'') -> { quote = c; inArgument = true }
                quote == null && c.isWhitespace() -> {
                    if (inArgument) arguments += current.toString()
                    current.setLength(0)
                    inArgument = false
                }
                else -> { current.append(c); inArgument = true }
            }
        }
        if (inArgument) arguments += current.toString()
        return arguments.toTypedArray()
    }
}
