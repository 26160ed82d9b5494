// Stand-in for FFmpegKit, native Android code that is not served: it hands each run to Debian's
// ffmpeg with the arguments as given, feeds every line that ffmpeg logs to the log callbacks as it
// comes, and keeps the return code and the whole output on the session.
package com.arthenica.ffmpegkit

import java.io.File
import kotlin.concurrent.thread

class Log(val message: String?)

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

    private fun log(message: String) {
        val log = Log(message)
        FFmpegKitConfig.logCallback?.apply(log)
        logCallback?.apply(log)
    }

    private inline fun java.io.Reader.forEachChar(action: (Char) -> Unit) {
        while (true) {
            val c = read()
            if (c < 0) return
            action(c.toChar())
        }
    }
}

object FFmpegKit {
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
        thread(name = "ffmpeg") {
            session.run()
            completeCallback.apply(session)
        }
        return session
    }
}

object FFmpegKitConfig {
    @Volatile
    internal var logCallback: LogCallback? = null

    @JvmStatic
    fun enableLogCallback(callback: LogCallback) {
        logCallback = callback
    }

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
